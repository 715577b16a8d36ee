/*
 * Feeds envelopes and exceptions straight into ResultDataSubscriber and records what it passes on,
 * along with the toasts it shows through a fake NetDisposableInterface. The last test makes a real
 * request through HttpManage to a refused port and checks the same mapping end to end.
 */
package com.kq.kanqiu.net;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.model.HomeData;
import com.kq.kanqiu.net.model.IResultData;
import com.kq.kanqiu.net.model.ResultData;
import com.kq.kanqiu.net.model.ResultDataERRZero;
import com.kq.kanqiu.net.model.ResultDataZero;
import com.kq.kanqiu.net.model.ResultException;

import org.junit.Test;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import io.reactivex.disposables.CompositeDisposable;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

public class ResultDataSubscriberTest extends AppTestBase {
    static final String NET = "网络异常，请检查您的网络状态！";
    final List<String> toasts = new ArrayList<>();
    /**
     * Fake view: records toasts in the order they are shown and ignores login expiry.
     */
    final NetDisposableInterface view = new NetDisposableInterface() {
        final CompositeDisposable disposables = new CompositeDisposable();
        public CompositeDisposable getCompositeDisposable() { return disposables; }
        public void showLoginExpires() { }
        public void showToast(String message) { toasts.add(message); }
    };

    /** What the subscriber hands on: "ok:data" or "code:message". */
    String feed(boolean toast, Consumer<ResultDataSubscriber<Object>> input) {
        // The subscriber calls back synchronously, so out[0] is set by the time feed returns.
        // onError calls super so that the base class can show its toast.
        String[] out = {null};
        input.accept(new ResultDataSubscriber<Object>(view, toast) {
            public void onSuccess(int code, Object data) { out[0] = "ok:" + data; }
            public void onError(int code, String msg) { super.onError(code, msg); out[0] = code + ":" + msg; }
            public void onComplete() { }
        });
        return out[0];
    }

    String envelope(Class<?> type, String json) {
        // Gson parses the relaxed JSON, with its unquoted names, into the given envelope class.
        return feed(true, s -> s.onNext((IResultData<Object>) new Gson().fromJson(json, type)));
    }

    @Test
    public void eachEnvelopeSucceedsOnItsOwnCodeOnly() {
        // Each envelope has its own success code: 200 for ResultData, 0 for ResultDataZero, and
        // err 0 for ResultDataERRZero whatever code says. On failure the reported code is the
        // failing field, e.g. err 1 gives "1:x".
        assertEquals("ok:a", envelope(ResultData.class, "{code:200,msg:'x',data:'a'}"));
        assertEquals("0:x", envelope(ResultData.class, "{code:0,msg:'x',data:'a'}"));
        assertEquals("ok:a", envelope(ResultDataZero.class, "{code:0,msg:'x',data:'a'}"));
        assertEquals("200:x", envelope(ResultDataZero.class, "{code:200,msg:'x',data:'a'}"));
        assertEquals("ok:a", envelope(ResultDataERRZero.class, "{err:0,code:1,msg:'x',data:'a'}"));
        assertEquals("1:x", envelope(ResultDataERRZero.class, "{err:1,code:0,msg:'x',data:'a'}"));
        // Only the three failures toast their message; successes show nothing.
        assertEquals(Arrays.asList("x", "x", "x"), toasts);
    }

    @Test
    public void failuresMapToCodeAndMessage() {
        // Parse errors and refused connections map to -1 and timeouts to -2. An HTTP error maps to
        // -1 with the network message, and a ResultException keeps its own code and message.
        assertEquals("-1:数据解析出错！", feed(true, s -> s.onError(new JsonSyntaxException("bad"))));
        assertEquals("-1:" + NET, feed(true, s -> s.onError(new ConnectException("refused"))));
        assertEquals("-2:" + NET, feed(true, s -> s.onError(new SocketTimeoutException("slow"))));
        assertEquals("-1:" + NET, feed(true, s -> s.onError(new HttpException(Response.error(500, ResponseBody.create(null, ""))))));
        assertEquals("401:请重新登录", feed(false, s -> s.onError(new ResultException(401, "请重新登录"))));
        // The last case passes toast as false, so only four toasts are recorded.
        assertEquals(Arrays.asList("数据解析出错！", NET, NET, NET), toasts);
    }

    @Test
    public void refusedConnectionIsToastedThroughTheView() {
        int[] code = {0};
        // Port 1 refuses the connection. The request runs asynchronously, so the test waits for a
        // nonzero code.
        HttpManage.request(HttpManage.createApi().getHomeData("http://127.0.0.1:1/v1/index.json"), view, true,
                new HttpManage.ResultListener<HomeData>() {
                    public void success(HomeData data) { code[0] = 1; }
                    public void error(int c, String message) { code[0] = c; }
                });
        waitFor(() -> code[0] != 0);
        assertEquals(-1, code[0]);
        assertEquals(Arrays.asList(NET), toasts);
    }
}
