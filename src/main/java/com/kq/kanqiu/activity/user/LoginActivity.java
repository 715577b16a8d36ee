/*
 * Logs a user in with phone, password and picture code. The picture code is loaded when the page
 * opens and when it is tapped, and the login button checks the three fields before calling
 * user_login. On success the raw user JSON is stored under "SP_USER_DATE" and parsed into the
 * current UserInfo. LOGIN_STATE_CHANGED is then posted on the default EventBus, and the page
 * closes. The register link opens RegisterActivity.
 */
package com.kq.kanqiu.activity.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.ImageUtil;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录
 */
public class LoginActivity extends BaseTitleActivity {
    /**
     * 登录状态改变（登录、注册成功后发出）
     */
    public static final String LOGIN_STATE_CHANGED = LoginActivity.class.getName() + ".LOGIN_STATE_CHANGED";

    EditText phoneEdit;
    EditText pwdEdit;
    EditText imageCodeEdit;
    SimpleDraweeView imageCodeView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initViews() {
        phoneEdit = findViewById(R.id.etPhone);
        pwdEdit = findViewById(R.id.etPwd);
        imageCodeEdit = findViewById(R.id.etImageCode);
        imageCodeView = findViewById(R.id.ivImageCode);
        setTitleText("登录");
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshImageCode();
            }
        });
    }

    @Override
    protected void initData() {
        // Loads the first picture code as soon as the page is created.
        refreshImageCode();
    }

    //刷新图片验证码
    public void refreshImageCode() {
        ImageUtil.loadImageCode(imageCodeView, UrlConfig.getBaseUrl() + UrlConfig.IMAGE_CODE_LOGIN_URL);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnLogin) {
            String phone = phoneEdit.getText().toString().trim();
            // The password is taken as typed, without trimming, unlike the phone and the picture
            // code.
            String pwd = pwdEdit.getText().toString();
            String imageCode = imageCodeEdit.getText().toString().trim();
            // Fields are checked in the order phone, password, picture code; the first empty one
            // shows its toast and stops the login.
            if (phone.length() == 0) {
                showToast("请输入手机号");
                return;
            }
            if (pwd.length() == 0) {
                showToast("请输入密码");
                return;
            }
            if (imageCode.length() == 0) {
                showToast("请输入图片中的验证码");
                return;
            }
            login(phone, pwd, imageCode);
        } else if (view.getId() == R.id.tvRegister) {     //去注册
            startActivity(new Intent(this, RegisterActivity.class));
        }
    }

    public void login(String phone, String pwd, String imageCode) {
        showLoading("正在登录");
        String url = UrlConfig.getBaseUrl() + UrlConfig.USER_LOGIN_PATH;
        HttpManage.request(HttpManage.createApi().user_login(url, phone, pwd, imageCode), this, true,
                new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject) {
                        hideLoading();
                        // The stored copy and the in-memory user both come from the same response
                        // object.
                        SharedPrefs.getInstance().put("SP_USER_DATE", jsonObject.toString()).apply();
                        UserManager.setUser(new Gson().fromJson(jsonObject, UserInfo.class));
                        showToast("登录成功");
                        // Listeners receive a message whose action is LOGIN_STATE_CHANGED, with a
                        // null payload.
                        EventBus.getDefault().post(new EvenbusMessage(LOGIN_STATE_CHANGED, null));
                        finish();
                    }

                    @Override
                    public void error(int code, String message) {
                        hideLoading();
                        refreshImageCode();//图片验证码已使用，需重新输入
                    }
                });
    }
}
