/*
 * Keeps one socket to the IM server on a background thread, reconnects after every drop and keeps
 * the current room joined. joinRoom either forwards to the live instance or starts the service
 * with the ids. join stores imId and roomNum and queues sendJoin on the single sender thread, and
 * connectLoop also calls sendJoin after each connect, so the room is entered again after a
 * reconnect. Incoming lines and status changes become broadcasts that are posted from the main
 * thread and limited to this package.
 */
package com.kq.kanqiu.service.im;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.im.ImMessage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * IM 长连接：连接 IM 服务器（主机 im.sportsapp.example，端口为基础地址 UrlConfig.getBaseIP() 的端口 + 1），
 * 以 JSON 行进入房间 {"op":"join","room":..,"im_id":..}，每条推送的 ImMessage 以广播 ACTION_MESSAGE（extra "message"）发出，
 * 连接状态以广播 ACTION_STATUS（extra "status"：0 已连接，2 已断开）发出；断线后自动重连。
 */
public class ImService extends Service {
    public static final String ACTION_MESSAGE = "com.kq.kanqiu.im.ACTION_MESSAGE";
    public static final String ACTION_STATUS = "com.kq.kanqiu.im.ACTION_STATUS";
    /**
     * EventBus：当前用户自己送出的礼物消息（直播间的广播里会跳过它），object 为 ImMessage
     */
    public static final String ACTION_GIFT_MESSAGE = "com.kq.kanqiu.im.ACTION_GIFT_MESSAGE";
    /**
     * EventBus：用户在直播间发出的消息，object 为 ImMessage
     */
    public static final String ACTION_LOCAL_MESSAGE = "com.kq.kanqiu.im.ACTION_LOCAL_MESSAGE";
    public static final String IM_HOST = "im.sportsapp.example";
    static final long RECONNECT_DELAY = 1000;
    static final Gson gson = new Gson();

    /**
     * Set in onCreate and cleared in onDestroy; joinRoom uses it to skip startService while a
     * service is alive.
     */
    static ImService instance;

    /**
     * volatile because join writes these on the caller's thread while the sender and connect
     * threads read them.
     */
    volatile String imId;
    volatile String roomNum;
    volatile boolean running;
    Thread connectThread;
    ExecutorService sender;
    Handler mainHandler;
    Socket socket;
    Writer writer;
    /**
     * -1 means nothing has been broadcast yet, so the first setStatus call always fires.
     */
    int status = -1;

    /**
     * 连接 IM 并进入房间；服务已在运行时直接换房间
     */
    public static void joinRoom(Context context, String imId, String roomNum) {
        ImService service = instance;
        if (service != null) {
            service.join(imId, roomNum);
            return;
        }
        Intent intent = new Intent(context, ImService.class);
        intent.putExtra("im_id", imId);
        intent.putExtra("room", roomNum);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        running = true;
        mainHandler = new Handler(Looper.getMainLooper());
        // A single daemon thread keeps join writes off the main thread and sends them in call
        // order.
        sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ImService-send");
                t.setDaemon(true);
                return t;
            }
        });
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectLoop();
            }
        }, "ImService");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("room")) {
            join(intent.getStringExtra("im_id"), intent.getStringExtra("room"));
        }
        // After the process is killed the system restarts the service with a null intent, so it
        // reconnects but joins no room until joinRoom is called again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        running = false;
        // Order matters: running set to false stops retries, interrupt wakes the loop from its
        // sleep, and closing the socket unblocks a pending readLine.
        sender.shutdownNow();
        connectThread.interrupt();
        closeSocket();
        super.onDestroy();
    }

    void join(String imId, String roomNum) {
        this.imId = imId;
        this.roomNum = roomNum;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                sendJoin();
            }
        });
    }

    /**
     * Synchronized with closeSocket and the socket swap in connectLoop, so it never writes to a
     * writer that is being replaced; before the first connect writer is null and the join waits
     * for connectLoop.
     */
    synchronized void sendJoin() {
        if (writer == null || roomNum == null) {
            return;
        }
        // JsonObject.toString gives compact JSON, so the message stays on one line as the newline
        // framing needs.
        JsonObject op = new JsonObject();
        op.addProperty("op", "join");
        op.addProperty("room", roomNum);
        op.addProperty("im_id", imId);
        try {
            writer.write(op + "\n");
            writer.flush();
        } catch (IOException e) {
            // A failed write drops the connection; the reader's readLine then fails, and
            // connectLoop reconnects and joins again.
            closeSocket();
        }
    }

    synchronized void closeSocket() {
        writer = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /**
     * IM 地址：主机为 IM_HOST，端口为基础地址的端口 + 1
     */
    static InetSocketAddress imAddress() {
        URI base = URI.create(UrlConfig.getBaseIP());
        // A base URL with no explicit port counts as 80: port 8080 gives 8081, and no port gives
        // 81.
        return new InetSocketAddress(IM_HOST, (base.getPort() == -1 ? 80 : base.getPort()) + 1);
    }

    void connectLoop() {
        while (running) {
            Socket s = new Socket();
            try {
                s.connect(imAddress(), 5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    socket = s;
                    writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                }
                setStatus(0);
                // Joins straight after connecting, so a room chosen while disconnected is entered
                // as soon as the socket is up.
                sendJoin();
                String line;
                // null means the server closed the stream, which ends this connection.
                while ((line = in.readLine()) != null) {
                    onLine(line);
                }
            } catch (IOException | IllegalArgumentException e) {
                // 连接失败或断开，稍后重连
            }
            synchronized (this) {
                // Clears the shared fields only if they still belong to this socket; a closeSocket
                // from sendJoin may already have cleared them.
                if (socket == s) {
                    closeSocket();
                }
            }
            try {
                s.close();
            } catch (IOException ignored) {
            }
            if (!running) {
                break;
            }
            setStatus(2);
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    void onLine(String line) {
        ImMessage message;
        try {
            // Malformed lines are dropped; Gson returns null for an empty line, hence the null
            // check below.
            message = gson.fromJson(line, ImMessage.class);
        } catch (RuntimeException e) {
            return;
        }
        if (message == null) {
            return;
        }
        // The user's own gifts (type 6 with a uuid equal to the logged-in user's) are also posted
        // on EventBus; the broadcast below still goes out for every message.
        if ("6".equals(message.type) && UserManager.isLogin() && UserManager.getUser().uuid.equals(message.uuid)) {
            EventBus.getDefault().post(new EvenbusMessage(ACTION_GIFT_MESSAGE, message));
        }
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.putExtra("message", message);
        broadcast(intent);
    }

    void setStatus(int newStatus) {
        // Repeated states are suppressed, so a run of failed reconnects sends status 2 only once.
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra("status", newStatus);
        broadcast(intent);
    }

    void broadcast(final Intent intent) {
        // setPackage limits delivery to receivers in this app; the main handler sends the
        // broadcasts in order.
        intent.setPackage(getPackageName());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }
}
