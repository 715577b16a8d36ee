/*
 * Logs in from the Me tab and checks the stored user, the login event and the refreshed tab, and
 * that an empty field or a wrong password is refused. The static helpers type, imageCode and
 * smsCode are also used by the register and profile tests; smsCode calls imageCode first, so the
 * SMS button is only tapped once an image code has been typed.
 */
package com.kq.kanqiu.activity.user;

import static com.kq.kanqiu.fragment.TabMeFragmentTest.meTab;
import static com.kq.kanqiu.fragment.TabMeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.util.AppState.UserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Login from the Me tab; the image code is fetched only in native graphics mode. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest extends AppTestBase {
    /**
     * Actions of every EvenbusMessage received while this instance is registered, in order of
     * arrival.
     */
    public final List<String> events = new ArrayList<>();

    @Subscribe
    public void on(EvenbusMessage m) {
        events.add(m.action);
    }

    /**
     * setText changes the text directly, without key events.
     */
    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for the drawee to get the image code, then types it. */
    static void imageCode(android.app.Activity a, String type) {
        waitFor(() -> a.findViewById(R.id.ivImageCode).isEnabled());
        // The type string selects which code lastCode returns; the tests pass 20 for login, 21 for
        // register, and 22 and 23 for the old and new phone.
        type(a, R.id.etImageCode, lastCode("Image code " + type));
    }

    /** Asks for the SMS code (image code of that type first) and returns it once sent. */
    static String smsCode(android.app.Activity a, String type, String phone) {
        imageCode(a, type);
        // Counting toasts before the tap lets the wait end on a new toast even when the latest
        // text is already the same message from an earlier request.
        int shown = ShadowToast.shownToastCount();
        a.findViewById(R.id.btnGetCode).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("验证码已发送，请注意查看", ShadowToast.getTextOfLatestToast());
        return lastCode("SMS to " + phone);
    }

    /**
     * The user is created and then logged out, so the account exists with a known nickname.
     * Logging in must post LOGIN_STATE_CHANGED and store the phone, and after MainActivity is
     * paused and resumed, the Me tab must show the nickname and the ibtnSign button that is hidden
     * for a guest.
     */
    @Test
    public void loginFromMeTabStoresUserAndMeTabShowsIt() throws Exception {
        String nick = loggedInUser("13800030001").nickname;
        UserManager.logout();
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        View me = meTab(main);
        assertEquals(View.GONE, me.findViewById(R.id.ibtnSign).getVisibility());
        me.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        type(login, R.id.etPhone, "13800030001");
        type(login, R.id.etPwd, "123456");
        imageCode(login, "20");
        // Registered only around the login tap, so events holds just what that tap caused.
        EventBus.getDefault().register(this);
        try {
            login.findViewById(R.id.btnLogin).performClick();
            waitFor(login::isFinishing);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(events.contains(LoginActivity.LOGIN_STATE_CHANGED));
        assertEquals("13800030001", UserManager.getUser().phone);
        mc.pause().resume();
        assertEquals(nick, text(me, R.id.tvUserName));
        assertEquals(View.VISIBLE, me.findViewById(R.id.ibtnSign).getVisibility());
    }

    /**
     * A tap with empty fields gets the phone prompt first. A wrong password gets the error toast,
     * keeps the activity open and the user logged out, and tvRegister then starts
     * RegisterActivity.
     */
    @Test
    public void emptyFieldOrWrongPasswordShowsMessageAndStays() throws Exception {
        loggedInUser("13800030002");
        UserManager.logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.etPhone, "13800030002");
        type(login, R.id.etPwd, "654321");
        imageCode(login, "20");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserManager.isLogin());
        login.findViewById(R.id.tvRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
