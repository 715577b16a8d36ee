/*
 * Lets a newly registered user set a nickname or skip doing so. As the user types, the input is
 * filtered down to CJK ideographs, ASCII letters and digits; on confirm it must be 1 to 8
 * characters and is then sent to the user-edit endpoint for the current user's uuid. On success
 * the nickname is also written into the locally stored user and the screen closes, while the skip
 * control closes it without saving.
 */
package com.kq.kanqiu.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.UserManager;

public class RegisterSuccessfulActivity extends BaseTitleActivity {
    ImageView emptyView;
    EditText nickNameEdit;
    Button okButton;

    @Override
    protected void initViews() {
        emptyView = findViewById(R.id.ivEmpty);
        nickNameEdit = findViewById(R.id.etNickName);
        okButton = findViewById(R.id.btnOK);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        nickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removes every character outside the range U+4E00 to U+9FA5, A to Z, a to z and 0
                // to 9. For example, typing ab_c! leaves abc.
                String temp = nickNameEdit.getText().toString().
                        replaceAll("[^\\u4E00-\\u9FA5a-zA-Z0-9]", "");//过滤特殊字符
                // setText re-enters this watcher, but the second pass finds nothing to remove, so
                // the equality check ends the recursion. The cursor is then moved to the end of
                // the filtered text.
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
        setTitleText("注册成功");
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_successfull;
    }

    public void onClick(View view){
        if(view.getId() == R.id.btnOK){
            // Length is counted in chars after filtering, so 8 ideographs and 8 letters both pass,
            // while 9 of either are rejected.
            if (nickNameEdit.getText().length() < 1 ||
                    nickNameEdit.getText().length() > 8) {
                showToast("昵称由1-8位字符组成");
                return;
            }
            uploadNickName(nickNameEdit.getText().toString());
        }else if(view.getId() == R.id.ivEmpty){
            nickNameEdit.setText("");
        }else if(view.getId() == R.id.tvSkip){
            finish();
        }
    }

    //上传昵称
    public void uploadNickName(final String nickName) {
        // If needLogin reports that a login is required, nothing is sent and no loading indicator
        // appears.
        if (UserManager.needLogin(this)) {
            return;
        }
        showLoading("正在上传昵称");

        String url = UrlConfig.getBaseUrl() + "v1/user/edit/" + UserManager.getUser().uuid;
        // Only the nickname is sent; the other two profile fields are passed as null.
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

                    public void onSaveSuccess(JsonObject result) {
                        // The local user is updated and saved only after the server accepts the
                        // change. On error only the loading indicator is hidden and the screen
                        // stays open.
                        UserInfo userInfo = UserManager.getUser();
                        if (nickName != null) userInfo.nickname = nickName;
                        UserManager.save();

                        hideLoading();
                        finish();
                    }
                });
    }
}
