/*
 * Logs each request line and body, then either the status, elapsed time and body of the response,
 * or the failure before rethrowing it.
 */
package com.kq.kanqiu.net.interceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * 打印请求和返回
 */
public class LogInterceptor implements Interceptor {
    private static final String TAG = "HttpLog";
    /**
     * Request bodies over 64 KB (65536 bytes) are logged only by size, and response bodies are cut
     * to that length.
     */
    private static final long MAX_BODY = 64 * 1024;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String body = "";
        // One-shot bodies are skipped, because writing them here would use up the only copy before
        // the real call.
        if (request.body() != null && !request.body().isOneShot()) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = buffer.size() > MAX_BODY ? "(" + buffer.size() + " bytes)" : buffer.readUtf8();
        }
        Log.d(TAG, "--> " + request.method() + " " + request.url() + " " + body);
        long start = System.currentTimeMillis();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.d(TAG, "<-- " + request.url() + " failed: " + e);
            throw e;
        }
        // peekBody copies up to MAX_BODY bytes, so the caller can still read the original response
        // body.
        Log.d(TAG, "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + "ms) "
                + response.peekBody(MAX_BODY).string());
        return response;
    }
}
