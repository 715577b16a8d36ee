/*
 * Runs the phone-number sign-up screen. A captcha image is loaded first, then the user requests an
 * SMS code with the phone number and captcha text, then submits phone, password and SMS code to
 * register. The SMS send time is saved in shared preferences, so the 60-second resend countdown,
 * driven by an RxJava interval, carries on after the screen is closed and reopened. The
 * imageCodeNeeded flag links the two requests: once an SMS request has gone out, the next tap on
 * the get-code button fetches a fresh captcha instead of sending again. After a successful
 * registration the returned user JSON is stored, the login screen is notified and closed, and the
 * flow moves on to RegisterSuccessfulActivity.
 */
package com.kq.kanqiu.activity.user;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.dialog.LoadingDialog;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.ResultSubscriber;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.SharedPrefs;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RegisterActivity extends BaseTitleActivity {
    EditText phoneEdit;
    EditText pwdEdit;
    EditText confirmPwdEdit;
    EditText codeEdit;

    EditText imageCodeEdit;
    CheckBox ruleCheckBox;
    SimpleDraweeView imageCodeView;
    View imageCodeLayout;

    TextView getCodeButton;
    TextView registerButton;
    TextView loginText;

    /**
     * Set to true when an SMS code request is sent, and reset to false by every captcha refresh.
     * While it is true, the get-code button reloads the captcha and asks for new input instead of
     * sending.
     */
    boolean imageCodeNeeded;//true时刷新图片验证码

    /**
     * Holds the running countdown so onDestroy can dispose it. It stays null until the first
     * countdown starts.
     */
    ResultSubscriber<Long> countdownSubscriber = null;//倒计时订阅对象

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the interval from updating getCodeButton after the activity is gone. The
        // null check covers visits where no countdown was ever started.
        if (countdownSubscriber != null)
            countdownSubscriber.dispose();
    }

    @Override
    protected void initViews() {
        phoneEdit = findViewById(R.id.etPhone);
        pwdEdit = findViewById(R.id.etPwd);
        confirmPwdEdit = findViewById(R.id.etConfirmPwd);
        codeEdit = findViewById(R.id.etCode);
        imageCodeEdit = findViewById(R.id.etImageCode);
        ruleCheckBox = findViewById(R.id.cbRule);
        imageCodeView = findViewById(R.id.ivImageCode);
        imageCodeLayout = findViewById(R.id.rlImageCode);
        getCodeButton = findViewById(R.id.btnGetCode);
        registerButton = findViewById(R.id.btnRegister);
        loginText = findViewById(R.id.tvLogin);
    }

    @Override
    protected void initTitle() {
        setTitleText("注册");

        // Colours characters 0 to 5 of the login prompt text taken from the layout. That text must
        // be at least five characters long, or setSpan throws.
        SpannableString spannableString = new SpannableString(loginText.getText());
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textcolor3)),
                0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        loginText.setText(spannableString);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher is shared by all four fields so the register button tracks every
                // edit. It is enabled only when the SMS code is exactly 6 characters and phone,
                // password and confirmation are all non-empty. The image code field is not
                // watched, and the full checks still run in onClick.
                if (codeEdit.getText().length() == 6
                        && confirmPwdEdit.getText().length() > 0
                        && pwdEdit.getText().length() > 0
                        && phoneEdit.getText().length() > 0) {
                    registerButton.setEnabled(true);
                } else {
                    registerButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        phoneEdit.addTextChangedListener(textWatcher);
        pwdEdit.addTextChangedListener(textWatcher);
        confirmPwdEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);

        // Tapping the captcha loads a new one. refreshImageCode disables the view until loading
        // ends, which blocks repeated taps.
        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshImageCode();
            }
        });
    }

    @Override
    protected void initData() {
        // The countdown is restored before the first captcha load, so a code sent less than a
        // minute ago keeps the get-code button disabled.
        restoreCountdown();
        refreshImageCode();
    }


    //恢复界面的短息计时状态
    public void restoreCountdown() {
        // The stored send time is in epoch milliseconds. With the default 0 the elapsed time is
        // huge, so when nothing is stored the button stays enabled.
        final long lastSendCodeTime = SharedPrefs.getInstance().getLong("Register_code_time", 0);
        if (System.currentTimeMillis() - lastSendCodeTime < 60 * 1000) {//1分钟内重启,恢复验证码时效的倒计时
            getCodeButton.setEnabled(false);
            // Rounds down to whole seconds. For example, a code sent 15.5 s ago gives (60000 -
            // 15500) / 1000 = 44, so the countdown resumes at 44. If less than a second remains
            // the result is 0, and the countdown re-enables the button on its first tick.
            long remainingTime = (lastSendCodeTime + 60 * 1000 - System.currentTimeMillis()) / 1000;
            startCountdown(remainingTime);
        }
    }

    //刷新图片验证码
    public void refreshImageCode() {
        // Clearing the flag here means any captcha refresh, including the one after a failed SMS
        // request, lets the next get-code tap send again.
        imageCodeNeeded = false;
        imageCodeView.setEnabled(false);
        // The view is re-enabled however loading ends (final image, failure or intermediate
        // failure), so a failed download does not leave the captcha untappable.
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                imageCodeView.setEnabled(true);
            }

            @Override
            public void onRelease(String id) {

            }

            @Override
            public void onIntermediateImageSet(String id, Object imageInfo) {

            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                imageCodeView.setEnabled(true);
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                imageCodeView.setEnabled(true);
            }
        };

        Uri uri = Uri.parse(UrlConfig.getBaseUrl() + UrlConfig.IMAGE_CODE_REGISTER_URL);
        // The captcha URL never changes, so its memory cache entry is evicted and the disk cache
        // is bypassed. Without this Fresco would show the previous image instead of fetching a new
        // captcha.
        Fresco.getImagePipeline().evictFromCache(uri);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).disableDiskCache().build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).
                setControllerListener(controllerListener).build();
        imageCodeView.setController(controller);
    }

    //开始发送短信验证码的倒计时 --dispose() 终止计时器
    //seconds:开始计时的数值
    public void startCountdown(final long seconds) {
        // Each tick receives the number of seconds since the start, beginning at 0, and the button
        // shows the seconds that remain.
        countdownSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onNext(Long count) {
                updateCountdown(count);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }

            public void updateCountdown(Long count) {
                // With seconds = 60, ticks 0 to 59 show 60秒 down to 1秒. Tick 60 restores the
                // button text, enables the button and disposes this subscriber, which ends the
                // interval.
                if (count >= seconds) {
                    getCodeButton.setText("重新获取");
                    getCodeButton.setEnabled(true);
                    dispose();
                } else {
                    getCodeButton.setText(seconds - count + "秒");
                }
            }
        };
        // interval emits once right away and then every second on a background scheduler.
        // observeOn moves the callbacks to the main thread because they touch views.
        Flowable.interval(0L, 1L, TimeUnit.SECONDS).toObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countdownSubscriber);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnGetCode) {
            // After a send attempt the captcha counts as used, so it is refreshed and the user
            // must type the new one before another request.
            if (imageCodeNeeded) {
                refreshImageCode();
                showToast("请输入新的图片验证码");
                return;
            }

            String phoneNum = phoneEdit.getText().toString();
            String imageCode = imageCodeEdit.getText().toString();
            // Only the length is checked: the phone number must be exactly 11 characters.
            if (phoneNum.length() != 11) {
                showToast("请输入正确的手机号码");
                return;
            }
            if (imageCodeEdit.length() == 0) {
                showToast("请输入图片中的验证码");
                return;
            }

            sendSmsCode(phoneNum, imageCode);
        } else if (view.getId() == R.id.btnRegister) {         //注册
            // Checks run in order and stop at the first failure, each with its own toast:
            // agreement box, 11-character phone, 6 to 16 character password, matching
            // confirmation, then a 6-character SMS code.
            if (!ruleCheckBox.isChecked()) {
                showToast("未同意《》");
                return;
            }
            if (phoneEdit.getText().length() != 11) {
                showToast("请输入正确的手机号");
                return;
            }
            if (pwdEdit.getText().length() < 6 || pwdEdit.getText().length() > 16) {
                showToast("密码为6-16位");
                return;
            }
            if (!pwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString())) {
                showToast("两次密码不一致");
                return;
            }
            if (codeEdit.getText().length() != 6) {
                showToast("请输入正确的短信验证码");
                return;
            }

            register(phoneEdit.getText().toString(),
                    pwdEdit.getText().toString(),
                    codeEdit.getText().toString());
        } else if (view.getId() == R.id.tvLogin) {      //去登录
            // Finishing this screen returns to whatever activity lies below it in the back stack.
            finish();
        }
    }

    //注册（发送短信验证码）
    public void sendSmsCode(String phoneNum, String imageCode) {
        // Disabled before the request so it cannot be tapped twice. Only the error path or the end
        // of the countdown enables it again.
        getCodeButton.setEnabled(false);
        loadingDialog = LoadingDialog.show(this, "正在获取验证码", null);
        String url = UrlConfig.getBaseUrl() + "v1/send_sms/register";
        // Set before any response arrives, so a pending or successful request counts as having
        // used the captcha until refreshImageCode clears the flag.
        imageCodeNeeded = true;//再次点击将刷新图片验证码

        HttpManage.request(HttpManage.createApi().sms_send(url, phoneNum, imageCode, UrlConfig.IMAGE_CODE_REGISTER_TYPE)
                , this, true, new HttpManage.ResultListener() {
                    @Override
                    public void success(Object data) {
                        onSmsSent((String) data);
                    }

                    @Override
                    public void error(int code, String message) {
                        // On failure the dialog closes, the button is enabled and the captcha
                        // reloads. The reload also clears imageCodeNeeded, so the next tap sends
                        // directly.
                        loadingDialog.cancel();
                        getCodeButton.setEnabled(true);
                        refreshImageCode();//自动刷新验证码，需重新输入
                    }

                    // The send time is saved before the countdown starts, so reopening the screen
                    // within the minute resumes the same countdown through restoreCountdown.
                    public void onSmsSent(String uuid) {
                        showToast("验证码已发送，请注意查看");
                        getCodeButton.setEnabled(false);
                        SharedPrefs.getInstance().
                                put("Register_code_time", System.currentTimeMillis())
                                .apply();
                        startCountdown(60);
                        loadingDialog.cancel();
                    }
                });
    }

    //注册
    public void register(String phoneNum, String pwd, String code) {
        // The button is disabled for the request and enabled again only on error. On success the
        // activity finishes instead.
        showLoading("正在注册");
        registerButton.setEnabled(false);
        HttpManage.request(HttpManage.createApi().user_register(phoneNum, pwd, code)
                , this, true, new HttpManage.ResultListener() {
                    @Override
                    public void success(Object data) {
                        onRegistered((JsonObject) data);
                    }

                    @Override
                    public void error(int code, String message) {
                        registerButton.setEnabled(true);
                        hideLoading();
                    }

                    public void onRegistered(JsonObject jsonObject) {
                        hideLoading();
                        // The returned user JSON is stored as a string under SP_USER_DATE before
                        // the login-state event is posted.
                        SharedPrefs.getInstance().
                                put("SP_USER_DATE", jsonObject.toString()).
                                apply();

                        showToast("注册成功");

                        //通知登录页面改变登录状态
                        EventBus.getDefault().
                                post(new EvenbusMessage(LoginActivity.LOGIN_STATE_CHANGED, null));
                        // Closes the login activity by class name, then opens the
                        // post-registration screen and finishes this one, so finishing
                        // RegisterSuccessfulActivity does not land on the login screen.
                        activityStack.finishActivity(LoginActivity.class.getName());    //注册成功关闭登录界面

                        Intent intent = new Intent(RegisterActivity.this, RegisterSuccessfulActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }
}
