/*
 * Turns each response into a success or an error. onNext compares the response code with the
 * wrapper's success code. onError(Throwable) maps transport, parsing and server failures to a code
 * and a message before calling onError(int, String), which shows a toast and can be extended by
 * subclasses.
 */
package com.kq.kanqiu.net;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.kq.kanqiu.net.model.IResultData;
import com.kq.kanqiu.net.model.ResultException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

/**
 * 处理请求回调 过滤
 *
 */
public abstract class ResultDataSubscriber<T> extends ResultSubscriber<IResultData<T>> {
    /**
     * Timeouts report -2. Every other local failure reports -1 unless the server supplied its own
     * code.
     */
    public static final int NET_ERROR_TIME_OUT_CODE = -2;
    public static final int NET_ERROR_DEFAULT_CODE = -1;

    boolean isShowToast = true;
    boolean isShowOutLogin = false;

    public ResultDataSubscriber(NetDisposableInterface disposable, boolean isShowToast) {
        super(disposable);
        this.isShowToast = isShowToast;
    }


    @Override
    public void onNext(IResultData<T> resultData) {
        // A mismatch becomes a ResultException carrying the server's code and message, so it
        // passes through the same mapping as network failures.
        if (resultData.getSuccessCode() == resultData.getCode()) {
            try {
                onSuccess(resultData.getCode(), resultData.getData());
            } catch (Exception e) {
                if (e.getMessage() != null)
                    Log.e("Exception", e.getMessage());
            }
        } else {
            onError(new ResultException(resultData.getCode(), resultData.getMessage()));
        }
    }

    @Override
    public void onError(Throwable t) {
        int code = NET_ERROR_DEFAULT_CODE;
        String msg = "网络异常，请检查您的网络状态！";
        if (t instanceof JsonSyntaxException) {
            msg = "数据解析出错！";
        } else if (t instanceof ConnectException) {
            msg = "网络异常，请检查您的网络状态！";
        } else if (t instanceof SocketTimeoutException) {
            code = NET_ERROR_TIME_OUT_CODE;
            msg = "网络异常，请检查您的网络状态！";
        } else if (t instanceof HttpException) {
            msg = "网络异常，请检查您的网络状态！";
        } else if (t instanceof ResultException) {
            // Only this branch keeps the server's own code and message. Every other branch uses a
            // fixed local message.
            ResultException resultException = (ResultException) t;
            msg = resultException.getMessage();
            code = resultException.getCode();
        }
        if (t != null && t.getMessage() != null) {
            Log.e(msg, t.getMessage());
        }
        onError(code, msg);
    }

    public void onError(int code, String msg) {
        // isShowOutLogin is never set to true in this code, so the toast depends only on the
        // isShowToast flag given to the constructor.
        if (isShowToast && !isShowOutLogin) {
            disposable.get().showToast(msg);
        }
    }


    public abstract void onSuccess(int code, T data);
}
