/*
 * Keeps one live-stream player for the whole app. play releases any previous player, creates a new
 * one on the current video surface and prepares the URL asynchronously. The prepared callback then
 * starts playback unless pause came first. state moves through PREPARING, PLAYING, PAUSED,
 * COMPLETED or ERROR, while prepared records whether preparation finished so resume can pick the
 * right state. The loading view is refreshed on each change, and a service runs from play until
 * release.
 */
package com.kq.kanqiu.view.Video;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.netease.neliveplayer.sdk.NELivePlayer;

/**
 * 播放器管理（单例）：同一时间只有一个播放器，画面在 NEVideoView 上，准备好之前显示缓冲 view。
 * 播放期间 NELivePlayerService 保持运行，释放时停止。
 */
public class VideoPlayerManager {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_PAUSED = 5;

    /**
     * Created lazily on the first getInstance call, without synchronization.
     */
    static VideoPlayerManager instance;

    public int videoWidth;
    public int videoHeight;

    Context context;
    NELivePlayer player;
    NEMediaController mediaController;
    NEVideoView videoView;
    View progressView;
    NELivePlayer.OnErrorListener onErrorListener;
    NELivePlayer.OnCompletionListener onCompletionListener;
    String playUrl;
    int state = STATE_IDLE;
    boolean prepared;

    public static VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    /** 是否可以显示悬浮窗：6.0 起需要悬浮窗权限 */
    public static boolean canShowFloatWindow() {
        // Before Android 6 no overlay permission is needed. From 6 on, a null context, meaning
        // play was never called, counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        Context context = getInstance().context;
        return context != null && Settings.canDrawOverlays(context);
    }

    public void play(Context context, String url) {
        // Releasing first also stops the service, which is started again at the end of this
        // method.
        release();
        // Only the application context is kept, because this singleton outlives any activity.
        this.context = context.getApplicationContext();
        playUrl = url;
        videoWidth = 0;
        videoHeight = 0;

        player = NELivePlayer.create();
        // The display may be null if no video view is set yet. setVideoView attaches it to the
        // player later.
        player.setDisplay(videoView == null ? null : videoView.getHolder());
        player.setOnPreparedListener(new NELivePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(NELivePlayer livePlayer) {
                prepared = true;
                videoWidth = livePlayer.getVideoWidth();
                videoHeight = livePlayer.getVideoHeight();
                updateProgressView();
                // A pause taken during preparation wins: prepared is set, but the player stays
                // paused until resume.
                if (state == STATE_PAUSED) {
                    return;
                }
                state = STATE_PREPARED;
                livePlayer.start();
                state = STATE_PLAYING;
            }
        });
        player.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer livePlayer, int what, int extra) {
                state = STATE_ERROR;
                updateProgressView();
                // Returns false when no outside error listener is set.
                return onErrorListener != null && onErrorListener.onError(livePlayer, what, extra);
            }
        });
        player.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer livePlayer) {
                state = STATE_COMPLETED;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(livePlayer);
                }
            }
        });
        player.setDataSource(url);
        player.prepareAsync();
        state = STATE_PREPARING;
        updateProgressView();
        this.context.startService(new Intent(this.context, NELivePlayerService.class));
    }

    public void pause() {
        // Pausing while still preparing is allowed, and the prepared callback then skips its
        // start.
        if (player != null && (state == STATE_PLAYING || state == STATE_PREPARING)) {
            player.pause();
            state = STATE_PAUSED;
        }
    }

    public void resume() {
        if (player != null && state == STATE_PAUSED) {
            player.start();
            // For example, resuming from a pause taken while preparing returns to PREPARING, so
            // onPrepared still starts playback when it arrives.
            state = prepared ? STATE_PLAYING : STATE_PREPARING;
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        state = STATE_IDLE;
        prepared = false;
        playUrl = null;
        updateProgressView();
        // context is null until the first play, so a release before any play skips stopping the
        // service.
        if (context != null) {
            context.stopService(new Intent(context, NELivePlayerService.class));
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getState() {
        return state;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setMediaController(NEMediaController mediaController) {
        this.mediaController = mediaController;
    }

    public NEMediaController getMediaController() {
        return mediaController;
    }

    public void setVideoView(NEVideoView videoView) {
        this.videoView = videoView;
        if (player != null) {
            player.setDisplay(videoView == null ? null : videoView.getHolder());
        }
    }

    public void setProgressView(View progressView) {
        this.progressView = progressView;
        updateProgressView();
    }

    public View getProgressView() {
        return progressView;
    }

    public void setOnErrorListener(NELivePlayer.OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void setOnCompletionListener(NELivePlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    /** 缓冲 view 只在播放器还没准备好时显示 */
    void updateProgressView() {
        if (progressView != null) {
            // After play the player exists, prepared is false and state is PREPARING, so the view
            // shows. After onPrepared, onError or release it is hidden.
            boolean loading = player != null && !prepared && state != STATE_ERROR;
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
