/*
 * Stand-in for NELivePlayer of the NetEase live player SDK (com.netease.neliveplayer.sdk), which is
 * not served. A plain player: it opens the stream URL with HttpURLConnection on a worker thread,
 * reports prepared once it can read bytes, error when it cannot, completion when the stream ends.
 * It decodes no frames (the display is only kept); an FLV stream's onMetaData gives the video size.
 * Only the members that VideoPlayerManager and NEVideoView call.
 */
package com.netease.neliveplayer.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Events from the worker thread reach the listeners on the main thread, and nothing is delivered
 * once release() has been called. The video size is read only from the first read of up to 8192
 * bytes, so a stream that is not FLV, or whose onMetaData lies past that read, reports 0 by 0 in
 * this stub, whereas the NetEase player takes the size from the video it decodes.
 */
public class NELivePlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private SurfaceHolder display;
    private String dataSource;
    private volatile HttpURLConnection connection;
    private volatile boolean prepared, started, paused, released;
    private int videoWidth, videoHeight;

    public static NELivePlayer create() {
        return new NELivePlayer();
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void prepareAsync() {
        final String url = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readStream(url);
            }
        }, "NELivePlayer").start();
    }

    public synchronized void start() {
        started = true;
        paused = false;
        notifyAll();
    }

    public synchronized void pause() {
        paused = true;
    }

    public boolean isPlaying() {
        return prepared && started && !paused && !released;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void release() {
        synchronized (this) {
            released = true;
            notifyAll();
        }
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private void readStream(String url) {
        int code = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            code = c.getResponseCode();
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[8192];
            int n = in.read(buffer);
            if (n <= 0) {
                post(2, -1, code);
                return;
            }
            videoWidth = (int) metaNumber(buffer, n, "width");
            videoHeight = (int) metaNumber(buffer, n, "height");
            prepared = true;
            post(0, 0, 0);
            while (n >= 0) {
                synchronized (this) {
                    while (paused && !released) {
                        wait();
                    }
                }
                if (released) {
                    return;
                }
                n = in.read(buffer);
            }
            post(1, 0, 0);
        } catch (Exception e) {
            post(2, -1, code);
        } finally {
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** An AMF0 number property of an FLV onMetaData tag: 2-byte name length, name, type 0, 8-byte double. */
    private static double metaNumber(byte[] b, int len, String key) {
        if (len < 3 || b[0] != 'F' || b[1] != 'L' || b[2] != 'V') {
            return 0;
        }
        byte[] k = key.getBytes();
        search:
        for (int i = 2; i + k.length + 9 < len; i++) {
            if (b[i - 2] != 0 || b[i - 1] != k.length) {
                continue;
            }
            for (int j = 0; j < k.length; j++) {
                if (b[i + j] != k[j]) {
                    continue search;
                }
            }
            int p = i + k.length;
            if (b[p] != 0) {
                continue;
            }
            long bits = 0;
            for (int j = 1; j <= 8; j++) {
                bits = (bits << 8) | (b[p + j] & 0xff);
            }
            return Double.longBitsToDouble(bits);
        }
        return 0;
    }

    /** Delivers an event on the main thread unless the player was released: 0 prepared, 1 completion, 2 error. */
    private void post(final int event, final int what, final int extra) {
        if (released) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (event == 0 && onPreparedListener != null) {
                    onPreparedListener.onPrepared(NELivePlayer.this);
                } else if (event == 1 && onCompletionListener != null) {
                    onCompletionListener.onCompletion(NELivePlayer.this);
                } else if (event == 2 && onErrorListener != null) {
                    onErrorListener.onError(NELivePlayer.this, what, extra);
                }
            }
        });
    }

    public interface OnPreparedListener {
        void onPrepared(NELivePlayer player);
    }

    public interface OnErrorListener {
        boolean onError(NELivePlayer player, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(NELivePlayer player);
    }
}
