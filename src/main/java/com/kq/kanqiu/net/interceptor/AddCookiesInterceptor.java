/*
 * Before each request, looks up the cookie string stored for the request's host and sets it as the
 * Cookie header, replacing any existing one.
 */
package com.kq.kanqiu.net.interceptor;

import com.kq.kanqiu.util.AppState.SharedPrefs;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 给请求带上 ReceivedCookiesInterceptor 保存的该主机的 cookie
 */
public class AddCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String cookies = SharedPrefs.getInstance().getString(
                ReceivedCookiesInterceptor.SP_COOKIES + request.url().host(), "");
        // When nothing is stored, the request goes on untouched.
        if (cookies != null && !"".equals(cookies)) {
            request = request.newBuilder().header("Cookie", cookies).build();
        }
        return chain.proceed(request);
    }
}
