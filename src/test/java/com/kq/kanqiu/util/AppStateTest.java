/*
 * Checks that the logged-in user stored in preferences survives a simulated process restart and is
 * gone after logout. restartApp performs that restart by clearing static state and running
 * App.onCreate again.
 */
package com.kq.kanqiu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;

import com.kq.kanqiu.App;
import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class AppStateTest extends AppTestBase {

    /** A new process: no static state, preferences read again from their file, then the app's start. */
    static void restartApp() throws Exception {
        // Flushes pending preference writes to their file before the caches are dropped, so the
        // restart reads what was written.
        QueuedWork.waitToFinish();
        // Clears the SharedPrefs singleton, the framework's shared preferences cache, and
        // UserManager's cached user and its JSON, so that all of them are rebuilt from the file.
        for (Field f : new Field[]{SharedPrefs.class.getDeclaredField("instance"),
                Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache"),
                UserManager.class.getDeclaredField("user"), UserManager.class.getDeclaredField("userJson")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        ((App) RuntimeEnvironment.getApplication()).onCreate();
    }

    @Test
    public void loginSurvivesRestartUntilLogout() throws Exception {
        UserInfo user = loggedInUser("13800010001");
        restartApp();
        assertTrue(UserManager.isLogin());
        assertEquals(user.uuid, UserManager.getUser().uuid);
        // Saving again must keep the same user.
        UserManager.save();
        assertEquals(user.uuid, UserManager.getUser().uuid);
        UserManager.logout();
        restartApp();
        assertFalse(UserManager.isLogin());
    }
}
