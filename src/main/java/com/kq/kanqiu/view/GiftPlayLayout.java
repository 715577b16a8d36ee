/*
 * Shows gift messages in a vertical stack, at most two at once, and queues the rest in arrival
 * order. Each shown message becomes a GiftItem. The item starts the adapter's enter animation and
 * posts an exit task after getDuration milliseconds. On exit it plays the exit animation, removes
 * its view, keeps that view for reuse and pulls in the next queued message. pauseAnimation and
 * resumeAnimation freeze and restart both animations and the remaining display time, and nothing
 * new is shown while paused.
 */
package com.kq.kanqiu.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 礼物展示：同时最多显示 MAX_SHOWING 条，其余排队；每条用适配器的进场动画显示，停留 getDuration 后
 * 播放退场动画移除。同一条消息再次 updateGift 时刷新显示并重新计时，已离场的重新显示。
 */
public class GiftPlayLayout extends LinearLayout {
    static final int MAX_SHOWING = 2;

    GiftPlayAdapter adapter;
    List<GiftItem> showing = new ArrayList<>();
    LinkedList<Object> waiting = new LinkedList<>();
    /**
     * Only one exited view is kept. The next getView call receives it, and the field is then
     * cleared so the same view is never added twice.
     */
    View recycledView;
    boolean paused;

    public GiftPlayLayout(Context context) {
        this(context, null);
    }

    public GiftPlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(GiftPlayAdapter adapter) {
        this.adapter = adapter;
    }

    public void addGift(Object msg) {
        waiting.add(msg);
        showNext();
    }

    public void updateGift(Object msg) {
        for (GiftItem item : showing) {
            // Messages are matched by identity. An item that is already exiting is skipped, so its
            // message is queued and shown again as a new one.
            if (item.msg == msg && item.exiting == null) {
                adapter.getView(msg, item.view);
                removeCallbacks(item.exitTask);
                // The display time restarts from the full duration; while paused, resume schedules
                // it later.
                item.remaining = adapter.getDuration(msg);
                if (!paused) {
                    item.schedule();
                }
                return;
            }
        }
        // contains compares with equals, so a message that is already queued isn't queued a second
        // time.
        if (!waiting.contains(msg)) {
            addGift(msg);
        }
    }

    public void pauseAnimation() {
        if (paused) {
            return;
        }
        paused = true;
        for (GiftItem item : showing) {
            item.pause();
        }
    }

    public void resumeAnimation() {
        if (!paused) {
            return;
        }
        paused = false;
        // A copy is iterated so that removals from showing during the loop don't disturb it.
        for (GiftItem item : new ArrayList<>(showing)) {
            item.resume();
        }
        showNext();
    }

    void showNext() {
        while (!paused && adapter != null && showing.size() < MAX_SHOWING && !waiting.isEmpty()) {
            Object msg = waiting.removeFirst();
            View view = adapter.getView(msg, recycledView);
            recycledView = null;
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
            GiftItem item = new GiftItem(msg, view);
            showing.add(item);
            item.entering = adapter.getEnterAnimator(view);
            item.entering.start();
            // The timer starts together with the enter animation, so the duration includes the
            // animation time.
            item.schedule();
        }
    }

    class GiftItem {
        Object msg;
        View view;
        Animator entering, exiting;
        long remaining, endTime;
        Runnable exitTask = new Runnable() {
            @Override
            public void run() {
                exit();
            }
        };

        GiftItem(Object msg, View view) {
            this.msg = msg;
            this.view = view;
            this.remaining = adapter.getDuration(msg);
        }

        void schedule() {
            // endTime lets pause work out how much display time is left.
            endTime = SystemClock.uptimeMillis() + remaining;
            postDelayed(exitTask, remaining);
        }

        void pause() {
            if (entering != null) entering.pause();
            if (exiting != null) exiting.pause();
            if (exiting == null) {
                removeCallbacks(exitTask);
                // For example, with remaining at 3000, a pause 1200 ms after schedule leaves 1800,
                // which resume posts again. Once the item is exiting, only the animation is
                // paused.
                remaining = Math.max(0, endTime - SystemClock.uptimeMillis());
            }
        }

        void resume() {
            if (entering != null) entering.resume();
            if (exiting != null) exiting.resume();
            else schedule();
        }

        void exit() {
            exiting = adapter.getExitAnimator(view);
            exiting.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The slot is freed before showNext runs, so the next queued message can take
                    // it and reuse this view.
                    removeView(view);
                    showing.remove(GiftItem.this);
                    recycledView = view;
                    showNext();
                }
            });
            exiting.start();
        }
    }

    public interface GiftPlayAdapter {
        /**
         * view is either null or a previously exited view to rebind, and the view returned is the
         * one that gets added.
         */
        View getView(Object msg, View view);

        Animator getEnterAnimator(View view);

        Animator getExitAnimator(View view);

        /**
         * The time in milliseconds the item stays before its exit animation starts.
         */
        int getDuration(Object msg);
    }
}
