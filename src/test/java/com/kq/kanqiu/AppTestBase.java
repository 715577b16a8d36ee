/*
 * Base for Robolectric tests that run the app against a local Backend server. Before each test it
 * starts the server if needed, reinitializes the app preferences, points the app's base URL at the
 * server and logs out. After each test it destroys any IM service the test started. The helpers
 * let a test join the server's IM socket, read codes the server printed, pump the main looper
 * until asynchronous results arrive, read visible text from a view tree and create a logged-in
 * user.
 */
package com.kq.kanqiu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.service.im.ImService;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.server.Backend;

/** Runs the app under Robolectric against the backend stand-in, started once per test JVM sandbox. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class AppTestBase {
    /**
     * Static, so they carry over to later tests in the same sandbox. A null backend means the
     * server has not started yet.
     */
    protected static Backend backend;
    protected static String base;
    /**
     * Collects everything written to System.out after the first setup, for lastCode. StringBuffer
     * synchronizes its appends.
     */
    private static final StringBuffer console = new StringBuffer();
    /**
     * Controller for the IM service run by startIm, destroyed in stopIm.
     */
    private static ServiceController<ImService> im;

    @Before
    public void pointAppAtBackend() throws Exception {
        if (backend == null) {
            final PrintStream out = System.out;
            // Tees standard output: output still reaches the original stream and is also appended
            // to console.
            System.setOut(new PrintStream(new OutputStream() {
                @Override public void write(int b) { out.write(b); console.append((char) b); }
                @Override public void write(byte[] b, int off, int len) {
                    out.write(b, off, len);
                    console.append(new String(b, off, len, java.nio.charset.StandardCharsets.UTF_8));
                }
            }, true, "UTF-8"));
            backend = new Backend();
            // base is the prefix for every post. Paths are appended without a slash, so it has to
            // end in one.
            base = backend.start(0);
        }
        // each test's app gets its own preferences (SharedPrefs.init keeps the first app's otherwise)
        java.lang.reflect.Field prefs = SharedPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        SharedPrefs.init(RuntimeEnvironment.getApplication());
        // Written after the preferences are reinitialized, so this test's app sends its requests
        // to the server.
        SharedPrefs.getInstance().put("SP_URL", base).apply();
        // Every test starts logged out. loggedInUser stores a user again when a test needs one.
        UserManager.logout();
    }

    @After
    public void stopIm() {
        // Destroying the service keeps one test's service from running on into the next.
        if (im != null) im.destroy();
        im = null;
    }

    /** Runs the IM service a screen started (Robolectric only records startService); destroyed after the test. */
    protected static ImService startIm() {
        Intent intent;
        // Skips other started services in start order. If no ImService was started, the queue runs
        // out, intent is null and the loop throws.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!ImService.class.getName().equals(intent.getComponent().getClassName()));
        // Runs create and onStartCommand with the recorded intent, flags 0 and start id 1.
        im = Robolectric.buildService(ImService.class, intent).create().startCommand(0, 1);
        return im.get();
    }

    /** A plain JSON-lines client of the stand-in's IM side, returned once it is in the room (its first push). */
    protected static BufferedReader imClient(String room) throws IOException {
        Socket s = new Socket("127.0.0.1", backend.imPort());
        // Reads block at most 10 seconds and then throw, so a missing push fails the test instead
        // of hanging it.
        s.setSoTimeout(10000);
        s.getOutputStream().write(("{\"op\":\"join\",\"room\":\"" + room + "\"}\n").getBytes(StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        // The first line is the server's answer to the join and is discarded.
        in.readLine();
        return in;
    }

    /** The first line the IM client receives that contains text. */
    protected static String readUntil(BufferedReader in, String text) throws IOException {
        // Lines without the text are consumed and lost. A null line means the server closed the
        // socket.
        for (String line; (line = in.readLine()) != null; ) if (line.contains(text)) return line;
        throw new AssertionError("IM connection closed");
    }

    /** The last code the stand-in printed on its console for that prefix, e.g. "SMS to 13800000000". */
    protected static String lastCode(String prefix) {
        // Scans the whole console and keeps the last match, so a newer code replaces an older one.
        // For example, a line "P: ab12" gives "ab12" for prefix "P". Returns null when nothing
        // matched.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + ": (\\w+)").matcher(console);
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Deadline of 10 seconds of wall time. Between checks it drains the looper and sleeps
        // about 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Delivers whatever other threads have posted to the main thread since the last check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Pulls the refresh layout down and lets it go (the library's auto refresh; earlier rebounds settle first). */
    protected static void pullToRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
        // Advances the looper's clock, not only its queue, so delayed animation tasks also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        layout.autoRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown under the view, joined by "|". */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible drops its whole subtree, as on screen.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses count too, and each text gets a trailing bar. For
        // example, visible "A" then "B" give "A|B|".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Registers a user at the stand-in (SMS code read from its console) and stores it as the app does after login. */
    protected static UserInfo loggedInUser(String phone) throws Exception {
        OkHttpClient client = new OkHttpClient();
        post(client, "api/v1/send_sms/register", new FormBody.Builder().add("phone", phone).build());
        // The code is read from the line the server printed after the SMS request for this phone.
        // The password is fixed.
        String json = post(client, "api/v1/login/register", new FormBody.Builder().add("phone", phone)
                .add("pwd", "123456").add("code", lastCode("SMS to " + phone)).build());
        Map<?, ?> envelope = new Gson().fromJson(json, Map.class);
        // The data part of the response is turned back into JSON and saved where the app keeps its
        // logged-in user, so UserManager reads it as after a real login.
        String data = new Gson().toJson(envelope.get("data"));
        SharedPrefs.getInstance().put(UserManager.SP_USER_DATE, data).apply();
        return UserManager.getUser();
    }

    protected static String post(OkHttpClient client, String path, FormBody body) throws Exception {
        // Blocking call on the test thread, and try closes the response. path is appended to base
        // as given.
        try (okhttp3.Response r = client.newCall(new Request.Builder().url(base + path).post(body).build()).execute()) {
            return r.body().string();
        }
    }
}
