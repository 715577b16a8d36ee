/*
 * Keeps activities in creation order: BaseActivity pushes each one in onCreate and removes it in
 * onDestroy. getActivity scans from the newest end, and finishActivity closes every activity of
 * one class by name.
 */
package com.kq.kanqiu.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已创建且未销毁的界面，按创建顺序保存
 */
public class ActivityStack {
    List<Activity> activities = new ArrayList<>();

    public void push(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 最近创建的该类界面，没有时返回 null
     */
    public Activity getActivity(String className) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass().getName().equals(className)) {
                return activities.get(i);
            }
        }
        return null;
    }

    /**
     * 关闭该类的所有界面
     */
    public void finishActivity(String className) {
        // Loops over a copy, so the list can change while activities finish without breaking the
        // loop.
        for (Activity activity : new ArrayList<>(activities)) {
            // Matches the exact runtime class name, so subclasses of that class are not closed.
            if (activity.getClass().getName().equals(className)) {
                activity.finish();
            }
        }
    }
}
