/*
 * Video surface that also decides what a tap does. Unlocked taps toggle the media controller.
 * Locked taps leave the controller alone and, in full screen, only toggle the lock checkbox. The
 * lock state follows the checkbox, and checking or unchecking it hides or shows the controller.
 */
package com.kq.kanqiu.view.Video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * 视频画面：点击切换控制器的显示；锁屏后控制器不再显示，全屏时点击只切换锁按钮
 */
public class NEVideoView extends SurfaceView {
    /**
     * Set by the host and read only for locked taps, to decide whether the lock checkbox may be
     * toggled.
     */
    public boolean isFullScreen;

    NEMediaController mediaController;
    CheckBox lockView;
    boolean locked;

    public NEVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(NEMediaController mediaController) {
        this.mediaController = mediaController;
    }

    public void setLockView(CheckBox lockView) {
        this.lockView = lockView;
        // This listener replaces any earlier one on the checkbox. It is the path that keeps locked
        // and the controller in step with the checkbox.
        lockView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                locked = isChecked;
                if (mediaController != null) {
                    if (locked) {
                        mediaController.hide();
                    } else {
                        mediaController.show();
                    }
                }
            }
        });
    }

    public void showLockView() {
        if (lockView != null) {
            lockView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLockView() {
        if (lockView != null) {
            lockView.setVisibility(View.GONE);
        }
    }

    public void setLock(boolean lock) {
        locked = lock;
        if (lockView != null) {
            // setChecked notifies the listener above only when the checked state actually changes,
            // which then hides or shows the controller.
            lockView.setChecked(lock);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a controller, touches fall back to the default SurfaceView handling.
        if (mediaController == null) {
            return super.onTouchEvent(event);
        }
        // Only the down event acts, so one tap toggles once. Returning true for every event keeps
        // the rest of the gesture coming here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (locked) {
                if (isFullScreen && lockView != null) {
                    if (lockView.getVisibility() == View.VISIBLE) {
                        hideLockView();
                    } else {
                        showLockView();
                    }
                }
            } else if (mediaController.getVisibility() == View.VISIBLE) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        return true;
    }
}
