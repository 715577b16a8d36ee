/*
 * Floating-window player. start records the room and starts the service, and onStartCommand then
 * adds an overlay window and points the shared VideoPlayerManager's video and progress views at
 * it. The static running and roomNum fields are the state shared between callers and the service
 * instance. Tapping the window reopens the room through LiveDetailsActivity.startNewTask, and the
 * close button calls close with release true. onDestroy removes the window when the service stops.
 */
package com.kq.kanqiu.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.view.Video.VideoPlayerManager;

/**
 * 悬浮窗播放（8.0 以下代替画中画）：把正在播放的直播放到悬浮窗里继续播放，
 * 点击悬浮窗回到直播间，点关闭按钮结束播放
 */
public class PipService extends Service {
    /**
     * Static, so callers can read and change the state without a service reference; setRunning
     * sets it, not the service lifecycle.
     */
    static boolean running;
    static String roomNum;

    WindowManager windowManager;
    View windowView;

    /** 有悬浮窗权限时打开悬浮窗，返回是否打开 */
    public static boolean start(Context context, String roomNum) {
        if (!VideoPlayerManager.canShowFloatWindow()) {
            return false;
        }
        // Stored before the service starts, so the click handler in showWindow opens the right
        // room.
        PipService.roomNum = roomNum;
        setRunning(context, true);
        return true;
    }

    /** 关闭悬浮窗，release 为 true 时同时释放播放器 */
    public static void close(Context context, boolean release) {
        setRunning(context, false);
        if (release) {
            VideoPlayerManager.getInstance().release();
        }
    }

    /** 打开或关闭悬浮窗；关闭时暂停播放，由回到前台的直播间接着播放 */
    public static void setRunning(Context context, boolean running) {
        Intent intent = new Intent(context, PipService.class);
        if (running) {
            context.startService(intent);
        } else if (PipService.running) {
            context.stopService(intent);
            VideoPlayerManager.getInstance().pause();
        }
        PipService.running = running;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated startService call while the window is up reuses it instead of adding a second
        // overlay.
        if (windowView == null) {
            showWindow();
        }
        return START_NOT_STICKY;
    }

    void showWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowView = LayoutInflater.from(this).inflate(R.layout.window_pip, null);

        VideoPlayerManager playerManager = VideoPlayerManager.getInstance();
        playerManager.setMediaController(null);
        playerManager.setVideoView(windowView.findViewById(R.id.pipVideo));
        playerManager.setProgressView(windowView.findViewById(R.id.pipProgress));

        windowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveDetailsActivity.startNewTask(PipService.this, roomNum, null);
            }
        });
        windowView.findViewById(R.id.ivPipClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(PipService.this, true);
            }
        });

        // Android 8.0 (O) and later require TYPE_APPLICATION_OVERLAY for app overlays; older
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        int width = DensityUtil.dp2px(this, 192);
        // Height keeps 16:9 with integer division: a width of 576 px gives 576/16*9 = 324 px.
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, width / 16 * 9, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // The window sits at the bottom right, and y lifts it 60 dp above the bottom edge.
        params.y = DensityUtil.dp2px(this, 60);
        windowManager.addView(windowView, params);
    }

    @Override
    public void onDestroy() {
        // Calls removeView only if showWindow ran, so a service destroyed before it has a window
        // skips that call.
        if (windowView != null) {
            windowManager.removeView(windowView);
            windowView = null;
        }
        super.onDestroy();
    }
}
