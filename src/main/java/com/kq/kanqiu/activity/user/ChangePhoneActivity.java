/*
 * Verifies the currently bound phone with an SMS code as the first step of changing it. The user
 * types the image captcha, requests an SMS to the current number and enters the 6-digit code; once
 * the server accepts it, ChangePhoneNewActivity opens. A 60-second resend cooldown is kept by
 * storing the send time in SharedPrefs, so reopening the screen resumes the countdown. codeSent
 * ties each captcha to a single SMS request, and loadImageCode clears it whenever a new captcha is
 * fetched.
 */
package com.kq.kanqiu.activity.user;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.dialog.LoadingDialog;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.ResultSubscriber;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ChangePhoneActivity extends BaseTitleActivity {

    ImageView ivPhone;
    TextView tvMessage;
    TextView tvPhone;
    TextView btnGetCode;
    TextView btnNext;
    EditText etCode;
    EditText etImageCode;
    SimpleDraweeView ivImageCode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_phone;
    }
    /**
     * Disposing the countdown stops the interval from updating the views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownSubscriber != null) {
            countDownSubscriber.dispose();
        }
    }

    @Override
    protected void initViews() {
        ivPhone = findViewById(R.id.ivPhone);
        tvMessage = findViewById(R.id.tvMessage);
        tvPhone = findViewById(R.id.tvPhone);
        btnGetCode = findViewById(R.id.btnGetCode);
        btnNext = findViewById(R.id.btnNext);
        etCode = findViewById(R.id.etCode);
        etImageCode = findViewById(R.id.etImageCode);
        ivImageCode = findViewById(R.id.ivImageCode);
        setTitleText("更换手机号");
    }

    @Override
    protected void bindData() {
        UserInfo userInfo = UserManager.getUser();
        if (userInfo == null) {
            return;
        }

        if (userInfo.phone != null && userInfo.phone.length() > 0) {
            // Masks the middle four digits of each run of 11 digits, e.g. 13812345678 becomes
            // 138****5678; a shorter number has no match and is shown unchanged.
            Pattern p = Pattern.compile("(\\d{3})\\d{4}(\\d{4})");
            String maskedPhone = p.matcher(userInfo.phone).replaceAll("$1****$2");
            tvPhone.setText("已绑定手机号(" + maskedPhone + ")");
        } else {
            tvPhone.setText("未绑定");
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next is enabled whenever the code field is not empty; the exact six-digit length
                // is checked only when Next is tapped.
                if (etCode.getText().length() > 0) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etCode.addTextChangedListener(watcher);

        ivImageCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImageCode();
            }
        });
    }

    @Override
    protected void initData() {
        // The cooldown is restored before the first captcha is loaded.
        restoreCountDown();
        loadImageCode();
    }

    public void restoreCountDown(){
        // If the last send was under 60 s ago, the resend button is disabled and the remainder is
        // counted down; e.g. a send 15,400 ms ago gives (60000 - 15400) / 1000 = 44 seconds, since
        // integer division drops the fraction. A stored 0 means no send has been recorded and
        // leaves the button enabled.
        long sendTime = SharedPrefs.getInstance().getLong("Change_phone_pwd_code_time", 0L);
        if(System.currentTimeMillis() - sendTime < 60000){
            btnGetCode.setEnabled(false);
            long time = (sendTime + 60000 - System.currentTimeMillis()) / 1000;
            startCountDown(time);
        }
    }

    /**
     * True once the current captcha has been used for an SMS request.
     */
    boolean codeSent;

    public void loadImageCode() {
        codeSent = false;
        // The captcha cannot be tapped again until this load reports success or failure, which
        // keeps reloads from overlapping.
        ivImageCode.setEnabled(false);
        BaseControllerListener controllerListener = new BaseControllerListener() {

            @Override
            public void onRelease(String id) {

            }

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                ivImageCode.setEnabled(true);
            }

            @Override
            public void onIntermediateImageSet(String id, Object imageInfo) {

            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                ivImageCode.setEnabled(true);
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                ivImageCode.setEnabled(true);
            }
        };

        Uri uri = Uri.parse(UrlConfig.getBaseUrl() + UrlConfig.IMAGE_CODE_CHECKING_PHONE_URL);
        // The captcha URL never changes, so the cached image is evicted and the disk cache
        // bypassed to make the server return a fresh captcha each time.
        Fresco.getImagePipeline().evictFromCache(uri);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).disableDiskCache().build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setControllerListener(controllerListener).build();
        ivImageCode.setController(controller);
    }

    ResultSubscriber<Long> countDownSubscriber = null;

    public void startCountDown(final long seconds) {
        // interval emits 0, 1, 2 and so on, once per second starting at once, and the label shows
        // seconds - count; for 60 it reads 60 down to 1, and at count 60 the button is reset and
        // the subscriber disposes itself.
        countDownSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onNext(Long count) {
                handleCount(count);
            }

            // The interval never completes on its own, and errors are dropped here, so only the
            // count check above ends the countdown.
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }

            public void handleCount(Long count) {
                if (count >= seconds) {
                    btnGetCode.setText("重新获取");
                    btnGetCode.setEnabled(true);
                    dispose();
                } else {
                    btnGetCode.setText((seconds - count) + "秒");
                }
            }
        };
        // one tick per second, delivered on the main thread
        Flowable.interval(0L, 1L, TimeUnit.SECONDS).toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(countDownSubscriber);
    }


    public void onClick(View v) {
        UserInfo userInfo = UserManager.getUser();
        if (userInfo == null) {
            return;
        }
        if (v.getId() == R.id.btnGetCode) {
            // Each captcha serves only one SMS request, so a second tap fetches a new captcha and
            // asks for it instead of sending.
            if (codeSent) {
                loadImageCode();
                showToast("请输入新的图片验证码");
                return;
            }

            String imgCode = etImageCode.getText().toString();
            if (etImageCode.length() == 0) {
                showToast("请输入图片中的验证码");
                return;
            }

            sendCode(userInfo.phone, imgCode);
        } else if (v.getId() == R.id.btnNext) {
            // The SMS code must be exactly six characters before verification is attempted.
            if (etCode.getText().length() != 6) {
                showToast("请输入正确的验证码");
                return;
            }

            verifyCode(userInfo.phone, etCode.getText().toString());
        }
    }

    public void sendCode(String phone, String imageCode) {
        btnGetCode.setEnabled(false);
        loadingDialog = LoadingDialog.show(this, "正在获取验证码", null);
        String url = UrlConfig.getBaseUrl() + "v1/send_sms/old_phone";
        // codeSent is set before the request, so the captcha counts as used even if the send
        // fails; the error path reloads the captcha, which clears the flag again and re-enables
        // the button.
        codeSent = true;
        HttpManage.request(HttpManage.createApi().sms_send(url, phone, imageCode, UrlConfig.IMAGE_CODE_CHECKING_PHONE_TYPE), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                onCodeSent((String) result);
            }

            @Override
            public void error(int code, String msg) {
                loadingDialog.cancel();
                btnGetCode.setEnabled(true);
                loadImageCode();
            }

            public void onCodeSent(String msg) {
                showToast("验证码已发送，请注意查看");
                btnGetCode.setEnabled(false);
                // Storing the send time lets restoreCountDown resume the cooldown when the screen
                // is opened again.
                SharedPrefs.getInstance().putLong("Change_phone_pwd_code_time", System.currentTimeMillis()).apply();
                startCountDown(60L);
                hideLoading();
            }
        });
    }

    public void verifyCode(String phone, String code) {
        // Next stays disabled during the request and is re-enabled on both outcomes; on success
        // the next step opens and this screen stays beneath it in the back stack.
        btnNext.setEnabled(false);
        showLoading("正在验证");
        HttpManage.request(HttpManage.createApi().sms_var(phone, code), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                onVerified((String) result);
            }

            @Override
            public void error(int code, String msg) {
                btnNext.setEnabled(true);
                hideLoading();
            }

            public void onVerified(String msg) {
                btnNext.setEnabled(true);
                hideLoading();

                Intent intent = new Intent(ChangePhoneActivity.this, ChangePhoneNewActivity.class);
                startActivity(intent);
            }
        });
    }
}
