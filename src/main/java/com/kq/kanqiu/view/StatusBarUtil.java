/*
 * Gives an activity's status bar a solid color taken from the app resources, instead of a
 * translucent bar.
 */
package com.kq.kanqiu.view;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.kq.kanqiu.R;

/**
 * 状态栏颜色设为应用主色
 */
public class StatusBarUtil {

    public static void setStatusBar(Activity activity) {
        // setStatusBarColor exists only from Lollipop on, so older devices keep their status bar
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.colorAccent));
        }
    }
}
