/*
 * Keeps the app's local state in one SharedPreferences file. SharedPrefs wraps that file with
 * typed getters, and its put and remove calls each return an Editor that holds a single change.
 * UserManager uses SharedPrefs to store the logged-in UserInfo as Gson JSON under SP_USER_DATE.
 * SharedPrefs.init must run before any getInstance call, because getInstance returns the field as
 * it is and UserManager dereferences it on every read and write. UserManager caches the parsed
 * user together with the JSON it came from, and each getUser compares the stored JSON with that
 * copy, so other writes to the same key are picked up.
 */
package com.kq.kanqiu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.model.UserInfo;

/**
 * 应用的本地状态：SharedPreferences 和当前登录用户
 */
public class AppState {

    /**
     * 应用唯一的 SharedPreferences 文件，在 App.onCreate 中初始化
     */
    public static class SharedPrefs {
        private static final String NAME = "kanqiu_prefs";

        private static SharedPrefs instance;

        private final SharedPreferences prefs;

        private SharedPrefs(Context context) {
            prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }

        /**
         * Only the first call creates the instance, and later calls with another Context are
         * ignored. The application context is taken so that no Activity is held.
         */
        public static synchronized void init(Context context) {
            if (instance == null) {
                instance = new SharedPrefs(context);
            }
        }

        /**
         * Returns null until init has run.
         */
        public static SharedPrefs getInstance() {
            return instance;
        }

        public boolean get(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        public String getString(String key, String defValue) {
            return prefs.getString(key, defValue);
        }

        public long getLong(String key, long defValue) {
            return prefs.getLong(key, defValue);
        }

        /**
         * Each put or remove opens its own SharedPreferences.Editor, so every change is written by
         * its own apply, commit or save. A returned Editor that is never applied or committed
         * changes nothing.
         */
        public Editor put(String key, boolean value) {
            return new Editor(prefs.edit().putBoolean(key, value));
        }

        public Editor put(String key, long value) {
            return new Editor(prefs.edit().putLong(key, value));
        }

        public Editor put(String key, String value) {
            return new Editor(prefs.edit().putString(key, value));
        }

        public Editor putBoolean(String key, boolean value) {
            return new Editor(prefs.edit().putBoolean(key, value));
        }

        public Editor putLong(String key, long value) {
            return new Editor(prefs.edit().putLong(key, value));
        }

        public Editor remove(String key) {
            return new Editor(prefs.edit().remove(key));
        }

        /**
         * 一次未提交的修改
         */
        public static class Editor {
            private final SharedPreferences.Editor editor;

            Editor(SharedPreferences.Editor editor) {
                this.editor = editor;
            }

            public void apply() {
                editor.apply();
            }

            /**
             * Writes synchronously and returns whether the write succeeded, while apply and save
             * queue the write instead.
             */
            public boolean commit() {
                return editor.commit();
            }

            public void save() {
                editor.apply();
            }
        }
    }

    /**
     * 当前登录的用户，以 JSON 保存在 SP_USER_DATE 下
     */
    public static class UserManager {
        public static final String SP_USER_DATE = "SP_USER_DATE";

        /**
         * The parsed user, or the object setUser put in its place; it can differ from the stored
         * JSON until save is called.
         */
        private static UserInfo user;
        /**
         * user 读自的 JSON；保存的 JSON 被改写后（登录、注册）重新读取
         */
        private static String userJson;

        public static synchronized boolean isLogin() {
            return getUser() != null;
        }

        public static synchronized UserInfo getUser() {
            String json = SharedPrefs.getInstance().getString(SP_USER_DATE, null);
            // Reparses only when the stored JSON differs from the JSON user came from, including a
            // change to or from null. For example, after another write to SP_USER_DATE, the next
            // call rebuilds user from the new text.
            if (json == null ? userJson != null : !json.equals(userJson)) {
                try {
                    user = json == null ? null : new Gson().fromJson(json, UserInfo.class);
                } catch (Exception e) {
                    // JSON that can't be parsed gives no user. userJson is still updated below, so
                    // the same bad text isn't parsed again on every call.
                    user = null;
                }
                userJson = json;
            }
            return user;
        }

        public static synchronized void setUser(UserInfo userInfo) {
            // Syncing first makes userJson match the stored JSON, so the next getUser keeps
            // userInfo instead of reparsing the stored text and replacing it.
            getUser();
            user = userInfo;
        }

        /**
         * 保存调用者刚改过的内存中的用户，下次 getUser 读到的就是它
         */
        public static synchronized void save() {
            // With no user there is nothing to write, and the stored JSON is left as it is.
            if (user == null) {
                return;
            }
            // Setting userJson before the write means the next getUser finds equal JSON and
            // returns this same object without parsing.
            userJson = new Gson().toJson(user);
            SharedPrefs.getInstance().put(SP_USER_DATE, userJson).commit();
        }

        public static synchronized void logout() {
            user = null;
            userJson = null;
            // After removal the stored value and userJson are both null, so getUser returns null
            // without parsing.
            SharedPrefs.getInstance().remove(SP_USER_DATE).commit();
        }

        /**
         * 未登录时提示并打开登录页，返回 true
         */
        public static boolean needLogin(Activity activity) {
            return promptLoginIfNeeded(activity, "请先登录");
        }

        /**
         * 未登录时以 message 提示并打开登录页，返回 true
         */
        public static boolean promptLoginIfNeeded(Activity activity, String message) {
            // Returns false when a user is logged in, so callers go on only when the result is
            // false.
            if (isLogin()) {
                return false;
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            activity.startActivity(new Intent(activity, LoginActivity.class));
            return true;
        }
    }
}
