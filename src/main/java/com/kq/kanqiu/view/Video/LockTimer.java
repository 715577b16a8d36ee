/*
 * Counts watching time on the main thread. While started, a task runs once a second, adds 1000 ms
 * only if the shared player reports it is playing, and passes the running total to the listener.
 * The total is never reset, so it keeps growing across stop and start.
 */
package com.kq.kanqiu.view.Video;

import android.os.Handler;
import android.os.Looper;

/**
 * 观看计时：每秒回调一次累计的播放时长（毫秒），只有播放器在播放时才计时
 */
public class LockTimer {
    Handler handler = new Handler(Looper.getMainLooper());
    OnTimeListener onTimeListener;
    long elapsed;
    boolean running;

    Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (VideoPlayerManager.getInstance().isPlaying()) {
                // Paused seconds still notify the listener, without adding to the total. For
                // example, playing, paused, playing gives 1000, 1000, 2000.
                elapsed += 1000;
            }
            if (onTimeListener != null) {
                onTimeListener.onTime(elapsed);
            }
            // Rescheduling only while running lets stop end the chain even when a tick is already
            // executing.
            if (running) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void setOnTimeListener(OnTimeListener onTimeListener) {
        this.onTimeListener = onTimeListener;
    }

    public void start() {
        // Keeps a second start from posting a second chain, which would count every second twice.
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public interface OnTimeListener {
        void onTime(long elapsedMs);
    }
}
