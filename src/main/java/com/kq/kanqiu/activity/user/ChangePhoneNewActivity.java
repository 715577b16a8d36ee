/*
 * Second step of changing the phone number. The user enters the new number and the picture code
 * and asks for an SMS code, then submits that code to bind the number. The picture code is
 * reloaded when the page opens, when it is tapped, after a failed send and when the 60 second
 * countdown ends. After a successful bind the stored user is updated, and both this page and
 * ChangePhoneActivity are closed.
 */
package com.kq.kanqiu.activity.user;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.ImageUtil;
import com.kq.kanqiu.util.AppState.UserManager;

/**
 * 更换手机号第二步：给新手机号发短信验证码并绑定
 */
public class ChangePhoneNewActivity extends BaseTitleActivity {

    EditText phoneEdit;
    EditText imageCodeEdit;
    EditText codeEdit;
    SimpleDraweeView imageCodeView;
    TextView getCodeButton;
    /**
     * Set only once a code has been sent; cancelled in onDestroy so that ticks stop touching the
     * button after the page is gone.
     */
    CountDownTimer countDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_phone_new;
    }

    @Override
    protected void initViews() {
        phoneEdit = findViewById(R.id.etPhone);
        imageCodeEdit = findViewById(R.id.etImageCode);
        codeEdit = findViewById(R.id.etCode);
        imageCodeView = findViewById(R.id.ivImageCode);
        getCodeButton = findViewById(R.id.btnGetCode);
        setTitleText("绑定新手机号");
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImageCode();
            }
        });
    }

    @Override
    protected void initData() {
        loadImageCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void loadImageCode() {
        ImageUtil.loadImageCode(imageCodeView, UrlConfig.getBaseUrl() + UrlConfig.IMAGE_CODE_CHANGE_PHONE_URL);
    }

    public void onClick(View v) {
        String phone = phoneEdit.getText().toString().trim();
        // The 11-digit length check applies to both buttons, so neither sending nor binding starts
        // with a number of the wrong length.
        if (phone.length() != 11) {
            showToast("请输入正确的手机号码");
            return;
        }
        if (v.getId() == R.id.btnGetCode) {
            // The picture code only has to be non-empty, and it is sent without trimming.
            if (imageCodeEdit.length() == 0) {
                showToast("请输入图片中的验证码");
                return;
            }
            sendCode(phone, imageCodeEdit.getText().toString());
        } else if (v.getId() == R.id.btnOK) {
            // The SMS code must be exactly six characters.
            if (codeEdit.getText().length() != 6) {
                showToast("请输入正确的验证码");
                return;
            }
            changePhone(phone, codeEdit.getText().toString());
        }
    }

    public void sendCode(String phone, String imageCode) {
        // Disabled before the request so repeated taps cannot send again; it is re-enabled on
        // error or when the countdown finishes.
        getCodeButton.setEnabled(false);
        // The path ends in new_phone to ask for a code for the new number.
        String url = UrlConfig.getBaseUrl() + UrlConfig.SMS_CODE_PATH + "new_phone";
        HttpManage.request(HttpManage.createApi().sms_send(url, phone, imageCode, UrlConfig.IMAGE_CODE_CHNAGE_PHONE_TYPE), this, true,
                new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String data) {
                        showToast("验证码已发送，请注意查看");
                        startCountDown();
                    }

                    @Override
                    public void error(int code, String message) {
                        getCodeButton.setEnabled(true);
                        // A failed send also loads a fresh picture code for the next try.
                        loadImageCode();
                    }
                });
    }

    public void startCountDown() {
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: with 59001 ms left the label shows 60秒, and with
                // 58999 ms it shows 59秒.
                getCodeButton.setText((millisUntilFinished + 999) / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                getCodeButton.setText("重新获取");
                getCodeButton.setEnabled(true);
                loadImageCode();
            }
        }.start();
    }

    public void changePhone(final String phone, String code) {
        showLoading("正在提交");
        HttpManage.request(HttpManage.createApi().up_phone(phone, code, UserManager.getUser().uuid), this, true,
                new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String data) {
                        hideLoading();
                        // Updates the cached user and saves it, so MyDataActivity shows the new
                        // number when it resumes.
                        UserManager.getUser().phone = phone;
                        UserManager.save();
                        showToast("更换手机号成功");
                        // Closes any open ChangePhoneActivity as well, so the user leaves both
                        // steps of the flow.
                        activityStack.finishActivity(ChangePhoneActivity.class.getName());
                        finish();
                    }

                    @Override
                    public void error(int code, String message) {
                        hideLoading();
                    }
                });
    }
}
