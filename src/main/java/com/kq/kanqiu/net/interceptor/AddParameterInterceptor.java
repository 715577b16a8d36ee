/*
 * Appends the current user's uuid and auth as query parameters when a user exists, and leaves
 * alone any value the caller already put in the URL.
 */
package com.kq.kanqiu.net.interceptor;

import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.util.AppState.UserManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 登录后给每个请求加上用户的 uuid 和 auth 参数
 */
public class AddParameterInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        UserInfo user = UserManager.getUser();
        // Without a user the request passes unchanged; a null uuid or auth is skipped on its own.
        if (user != null) {
            HttpUrl.Builder url = request.url().newBuilder();
            // Checks the original URL, so an explicit uuid from the caller wins and no duplicate
            // key is added.
            if (user.uuid != null && request.url().queryParameter("uuid") == null) {
                url.addQueryParameter("uuid", user.uuid);
            }
            if (user.auth != null && request.url().queryParameter("auth") == null) {
                url.addQueryParameter("auth", user.auth);
            }
            request = request.newBuilder().url(url.build()).build();
        }
        return chain.proceed(request);
    }
}
