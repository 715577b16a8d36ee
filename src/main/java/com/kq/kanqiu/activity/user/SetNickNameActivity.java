/*
 * Edits the logged-in user's nickname. The field is pre-filled with the current value and filtered
 * as the user types to CJK ideographs, ASCII letters and digits. The title bar's right action
 * checks for 1 to 8 characters, then posts to the user-edit endpoint for the current uuid, updates
 * and saves the local user, and closes the screen.
 */
package com.kq.kanqiu.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.UserManager;

public class SetNickNameActivity extends BaseTitleActivity {
    EditText nickNameEdit;

    @Override
    protected void initViews() {
        nickNameEdit = findViewById(R.id.etNickName);
        // The title is built here because initTitle is left empty. The right-hand text is the save
        // action, handled by onRightClick.
        initTitle("修改昵称", 0, "完成");
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        nickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Anything outside U+4E00 to U+9FA5, ASCII letters and digits is removed. The
                // equality check stops the setText call from looping back through this watcher.
                String temp = nickNameEdit.getText().toString().
                        replaceAll("[^\\u4E00-\\u9FA5a-zA-Z0-9]", "");//过滤特殊字符
                if (!nickNameEdit.getText().toString().equals(temp)) {
                    nickNameEdit.setText(temp);
                    if (temp.length() >= 1) {
                        nickNameEdit.setSelection(temp.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void initData() {
        //加载旧值
        if (UserManager.isLogin()) {
            // Pre-filling also passes through the watcher, so a stored nickname with other
            // characters appears already filtered.
            nickNameEdit.setText(UserManager.getUser().nickname);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_nickname;
    }

    /**
     * Any view routed to this handler clears the field.
     */
    public void onClick(View v) {
        nickNameEdit.setText("");
    }

    @Override
    public void onRightClick(View v) {
        // A name that is empty or longer than 8 characters gets a toast and nothing is sent.
        if (nickNameEdit.getText().length() < 1 ||
                nickNameEdit.getText().length() > 8) {
            showToast("昵称由1-8位字符组成");
            return;
        } else {
            saveNickName(nickNameEdit.getText().toString());
        }
    }

    //保存昵称
    public void saveNickName(final String nickName) {
        if (UserManager.needLogin(this)) {
            return;
        }
        showLoading("正在上传用户信息");

        String url = UrlConfig.getBaseUrl() + "v1/user/edit/" + UserManager.getUser().uuid;
        HttpManage.request(HttpManage.createApi().saveUserInfo(url, nickName, null, null)
                , this, true, new HttpManage.ResultListener() {
                    @Override
                    public void success(Object data) {
                        onSaveSuccess((JsonObject) data);
                    }

                    @Override
                    public void error(int code, String message) {
                        hideLoading();
                    }

                    // The local user changes only after the server confirms. On error the edited
                    // text stays in the field and the screen stays open for another try.
                    public void onSaveSuccess(JsonObject result) {
                        UserInfo userInfo = UserManager.getUser();
                        if (nickName != null) userInfo.nickname = nickName;
                        UserManager.save();

                        showToast("修改成功");
                        hideLoading();
                        finish();
                    }
                });
    }
}
