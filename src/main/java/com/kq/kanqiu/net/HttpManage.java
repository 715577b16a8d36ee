/*
 * Builds one shared HttpApi client and runs its calls. createApi creates the OkHttp and Retrofit
 * stack lazily and caches it. request subscribes to an Observable on a new thread and delivers
 * results on the Android main thread. Delivery goes through a ResultDataSubscriber, which
 * registers itself with the view's CompositeDisposable, checks the response code and forwards the
 * outcome to a ResultListener.
 */
package com.kq.kanqiu.net;

import android.os.Build;

import com.kq.kanqiu.net.gson.GsonConverterFactory;
import com.kq.kanqiu.net.interceptor.AddCookiesInterceptor;
import com.kq.kanqiu.net.interceptor.AddParameterInterceptor;
import com.kq.kanqiu.net.interceptor.LogInterceptor;
import com.kq.kanqiu.net.interceptor.ReceivedCookiesInterceptor;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * describe: OKHttpClient的基础类
 */
public class HttpManage {

    /**
     * Holds the cached client. It is public and writable, so setting it to null makes the next
     * createApi build a fresh client that reads the current base URL.
     */
    public static HttpApi mHttpApi;


    /**
     * Synchronized, so concurrent first calls build only one client. Every later call returns the
     * cached instance without reading UrlConfig again.
     */
    public synchronized static HttpApi createApi() {
        if (mHttpApi == null) {
            // Interceptors run on every request in the order they are added. The pool keeps at
            // most 5 idle connections and drops each one after 1 second idle.
            OkHttpClient.Builder builder = new OkHttpClient()
                    .newBuilder()
                    .addInterceptor(new AddCookiesInterceptor())
                    .addInterceptor(new ReceivedCookiesInterceptor())
                    .addInterceptor(new AddParameterInterceptor())
                    .addInterceptor(new LogInterceptor())
                    .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
                    .followSslRedirects(true);
            // Only on API level 19 and lower does the client get SSLSocketFactoryCompat. Newer
            // devices keep OkHttp's default socket factory.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    // 使用系统默认的证书校验
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Initialising with a null KeyStore loads the platform's default trusted
                    // certificates.
                    trustManagerFactory.init((KeyStore) null);
                    final X509TrustManager x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                    builder.sslSocketFactory(new SSLSocketFactoryCompat(x509TrustManager) , x509TrustManager);
                } catch (GeneralSecurityException e) {
                    // 获取默认证书校验失败时保持原有的SSL设置
                }
            }
            // Retrofit asks converter factories in the order they are added, so Gson is offered
            // each type before the scalars converter.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(UrlConfig.getBaseUrl())
                    // 使用GSON
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    // 使用RxJava
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    // 加入拦截器等
                    .client(builder.build())
                    .build();
            mHttpApi = retrofit.create(HttpApi.class);
        }
        return mHttpApi;
    }


    /**
     * T is the raw emitted type and O the payload given to the listener. The cast ties them, so
     * the Observable must emit an IResultData wrapping O. view must be non-null, because the
     * subscriber registers with its CompositeDisposable on construction.
     */
    public static <T, O> void request(Observable<T> observable, NetDisposableInterface view, boolean isShowToast, ResultListener<O> listener) {
        ResultDataSubscriber subscriber = new ResultDataSubscriber<O>(view, isShowToast) {

            @Override
            public void onSuccess(int code, O data) {
                if (listener != null) {
                    listener.success(data);
                }
            }

            @Override
            public void onError(int code, String message) {
                // super.onError runs first, so the toast, when enabled, appears before the
                // listener's error callback.
                super.onError(code, message);
                if (listener != null) {
                    listener.error(code, message);
                }
            }

            // Left empty, so listeners receive only success or error and no completion signal.
            @Override
            public void onComplete() {
            }
        };
        // A new thread is started for each request's subscription, and callbacks are posted to the
        // main thread so listeners can touch views.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Observer<? super T>) subscriber);
    }


    public static RequestBody createRequestBodyText(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);

    }

    public interface ResultListener<O> {
        void success(O data);

        void error(int code, String message);
    }

    /**
     * Adds a progress callback, but request never calls onLoading, so only success and error fire
     * there.
     */
    public interface UpLoadResultListener<O> extends ResultListener<O> {
        void onLoading(long progress, long max);
    }


}
