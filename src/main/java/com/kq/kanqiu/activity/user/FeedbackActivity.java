/*
 * Sends user feedback. The button handler requires non-empty content and passes the optional
 * contact text. submit posts both to a url that ends with the current user's uuid. The page closes
 * once the request succeeds; on error only the loading dialog is removed, and the input stays for
 * another try.
 */
package com.kq.kanqiu.activity.user;

import android.view.View;
import android.widget.EditText;

import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.UserManager;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseTitleActivity {

    EditText contentEdit;
    EditText contactEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initViews() {
        contentEdit = findViewById(R.id.etContent);
        contactEdit = findViewById(R.id.etContact);
        setTitleText("意见反馈");
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnSubmit) {
            String content = contentEdit.getText().toString().trim();
            if (content.length() == 0) {
                showToast("请输入反馈内容");
                return;
            }
            // Contact may be empty; it is trimmed but not checked.
            submit(content, contactEdit.getText().toString().trim());
        }
    }

    public void submit(String content, String contact) {
        showLoading("正在提交");
        // The user's uuid is appended to the feedback path to form the request url.
        String url = UrlConfig.getBaseUrl() + UrlConfig.FEEDBACK_PATH + UserManager.getUser().uuid;
        HttpManage.request(HttpManage.createApi().feedback(url, content, contact), this, true,
                new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String data) {
                        hideLoading();
                        showToast("提交成功，感谢您的反馈");
                        finish();
                    }

                    @Override
                    public void error(int code, String message) {
                        hideLoading();
                    }
                });
    }
}
