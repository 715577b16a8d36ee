/*
 * After each response, merges its Set-Cookie name=value pairs into the string stored for that
 * host, which AddCookiesInterceptor later sends; attributes such as path or expiry are dropped.
 */
package com.kq.kanqiu.net.interceptor;

import com.kq.kanqiu.util.AppState.SharedPrefs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 保存返回头 Set-Cookie 设置的 cookie（按主机），AddCookiesInterceptor 再带上
 */
public class ReceivedCookiesInterceptor implements Interceptor {
    /**
     * Preference key prefix; the request host is appended to it, so each host keeps its own cookie
     * string.
     */
    static final String SP_COOKIES = "SP_COOKIES_";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        List<String> setCookies = response.headers("Set-Cookie");
        if (!setCookies.isEmpty()) {
            String key = SP_COOKIES + chain.request().url().host();
            Map<String, String> cookies = parse(SharedPrefs.getInstance().getString(key, ""));
            for (String setCookie : setCookies) {
                // Keeps only the part before the first semicolon, so "sid=abc; Path=/" yields
                // sid=abc; a later cookie with the same name overwrites the stored value.
                String pair = setCookie.split(";", 2)[0].trim();
                int index = pair.indexOf('=');
                // index > 0 drops entries that have no '=' or an empty name.
                if (index > 0) {
                    cookies.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
                }
            }
            // Rebuilds the string as "a=1; b=2"; LinkedHashMap keeps an updated name at its first
            // position.
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            SharedPrefs.getInstance().put(key, builder.toString()).apply();
        }
        return response;
    }

    /**
     * Splits a stored "a=1; b=2" back into an ordered map; an empty string gives an empty map.
     */
    static Map<String, String> parse(String stored) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String pair : stored.split(";")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                cookies.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
            }
        }
        return cookies;
    }
}
