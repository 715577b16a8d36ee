/*
 * Registers from the Me tab with an SMS code and checks the cbRule gate, the nickname screen that
 * follows and the Me tab name. It also checks the failures for mismatched passwords and for a
 * wrong SMS code.
 */
package com.kq.kanqiu.activity.user;

import static com.kq.kanqiu.activity.user.LoginActivityTest.smsCode;
import static com.kq.kanqiu.activity.user.LoginActivityTest.type;
import static com.kq.kanqiu.fragment.TabMeFragmentTest.meTab;
import static com.kq.kanqiu.fragment.TabMeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.view.View;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.util.AppState.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest extends AppTestBase {

    @Test
    public void registerFromMeTabLogsInAndSetsNickname() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        View me = meTab(main);
        me.findViewById(R.id.btnRegister).performClick();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        type(reg, R.id.etPhone, "13800030003");
        type(reg, R.id.etCode, smsCode(reg, "21", "13800030003"));
        type(reg, R.id.etPwd, "abc123");
        type(reg, R.id.etConfirmPwd, "abc123");
        reg.findViewById(R.id.btnRegister).performClick();
        // The first tap is made with cbRule unchecked, so the not-agreed toast is expected instead
        // of a registration.
        assertEquals("未同意《》", ShadowToast.getTextOfLatestToast());
        ((CheckBox) reg.findViewById(R.id.cbRule)).setChecked(true);
        reg.findViewById(R.id.btnRegister).performClick();
        waitFor(reg::isFinishing);
        assertEquals("13800030003", UserManager.getUser().phone);
        // RegisterSuccessfulActivity is built from the intent RegisterActivity started; the
        // nickname set there must reach the Me tab after mc is paused and resumed.
        RegisterSuccessfulActivity ok = Robolectric.buildActivity(RegisterSuccessfulActivity.class, shadowOf(reg).getNextStartedActivity()).setup().get();
        type(ok, R.id.etNickName, "新球迷");
        ok.findViewById(R.id.btnOK).performClick();
        waitFor(ok::isFinishing);
        mc.pause().resume();
        assertEquals("新球迷", text(me, R.id.tvUserName));
    }

    @Test
    public void wrongSmsCodeOrPasswordMismatchFailsRegistration() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.etPhone, "13800030004");
        String code = smsCode(reg, "21", "13800030004");
        // Picks a code that surely differs from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(reg, R.id.etCode, code.equals("000000") ? "111111" : "000000");
        type(reg, R.id.etPwd, "abc123");
        type(reg, R.id.etConfirmPwd, "abc124");
        ((CheckBox) reg.findViewById(R.id.cbRule)).setChecked(true);
        reg.findViewById(R.id.btnRegister).performClick();
        // The password mismatch is checked right after the tap without waiting. Once the
        // confirmation is fixed, the wrong SMS code fails only when its toast arrives.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.etConfirmPwd, "abc123");
        reg.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg.isFinishing());
        assertFalse(UserManager.isLogin());
        // btnRegister must be enabled again after the failure, so the user can retry.
        assertTrue(reg.findViewById(R.id.btnRegister).isEnabled());
    }
}
