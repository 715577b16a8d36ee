/*
 * Opens MyDataActivity from the Me tab avatar and checks that nickname and phone changes show
 * there and on the Me tab after pause and resume. Each next screen is built from the intent the
 * previous one started, so the chain follows the real navigation.
 */
package com.kq.kanqiu.activity.user;

import static com.kq.kanqiu.activity.user.LoginActivityTest.smsCode;
import static com.kq.kanqiu.activity.user.LoginActivityTest.type;
import static com.kq.kanqiu.fragment.TabMeFragmentTest.meTab;
import static com.kq.kanqiu.fragment.TabMeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDataActivityTest extends AppTestBase {

    /** Opens MyDataActivity from the Me tab's avatar. */
    static ActivityController<MyDataActivity> myData(MainActivity main) {
        meTab(main).findViewById(R.id.ivUserHead).performClick();
        // Returns the controller, not the activity, so tests can pause and resume it.
        return Robolectric.buildActivity(MyDataActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void nicknameOf1To8CharactersIsSavedAndShown() throws Exception {
        loggedInUser("13800030008");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MyDataActivity> dc = myData(mc.get());
        dc.get().findViewById(R.id.rlNickName).performClick();
        SetNickNameActivity nick = Robolectric.buildActivity(SetNickNameActivity.class,
                shadowOf(dc.get()).getNextStartedActivity()).setup().get();
        // The empty string and nine characters both get the same toast; eight characters is the
        // longest that must be accepted.
        for (String bad : new String[]{"", "123456789"}) {
            type(nick, R.id.etNickName, bad);
            nick.findViewById(R.id.tvTitleRight).performClick();
            assertEquals("昵称由1-8位字符组成", ShadowToast.getTextOfLatestToast());
        }
        type(nick, R.id.etNickName, "12345678");
        nick.findViewById(R.id.tvTitleRight).performClick();
        waitFor(nick::isFinishing);
        dc.pause().resume();
        assertEquals("12345678", ((TextView) dc.get().findViewById(R.id.tvNickName)).getText().toString());
        mc.pause().resume();
        // Index 5 of the main fragment manager's list is taken as the Me tab's fragment, so a
        // change in the number or order of fragments changes this lookup.
        assertEquals("12345678", text(mc.get().getSupportFragmentManager().getFragments().get(5).getView(), R.id.tvUserName));
    }

    /**
     * Changing the phone takes two SMS steps: a type 22 code sent to the old number, then a type
     * 23 code sent to the new one. Finishing the second screen must also have finished the first.
     * The user JSON stored under SP_USER_DATE must hold the new number as a quoted string.
     */
    @Test
    public void phoneChangesAfterOldAndNewPhoneCodes() throws Exception {
        loggedInUser("13800030009");
        ActivityController<MyDataActivity> dc = myData(Robolectric.buildActivity(MainActivity.class).setup().get());
        dc.get().findViewById(R.id.rlPhone).performClick();
        ChangePhoneActivity old = Robolectric.buildActivity(ChangePhoneActivity.class,
                shadowOf(dc.get()).getNextStartedActivity()).setup().get();
        type(old, R.id.etCode, smsCode(old, "22", "13800030009"));
        old.findViewById(R.id.btnNext).performClick();
        // peekNextStartedActivity does not remove the intent, so the getNextStartedActivity call
        // that follows still gets it.
        waitFor(() -> shadowOf(old).peekNextStartedActivity() != null);
        ChangePhoneNewActivity neu = Robolectric.buildActivity(ChangePhoneNewActivity.class,
                shadowOf(old).getNextStartedActivity()).setup().get();
        type(neu, R.id.etPhone, "13800030010");
        type(neu, R.id.etCode, smsCode(neu, "23", "13800030010"));
        neu.findViewById(R.id.btnOK).performClick();
        waitFor(neu::isFinishing);
        assertTrue(old.isFinishing());
        assertTrue(SharedPrefs.getInstance().getString(UserManager.SP_USER_DATE, "").contains("\"13800030010\""));
        dc.pause().resume();
        assertEquals("13800030010", ((TextView) dc.get().findViewById(R.id.tvPhone)).getText().toString());
    }
}
