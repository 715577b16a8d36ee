/*
 * Implemented by request owners: collects their subscriptions and shows login-expiry notices and
 * toast messages.
 */
package com.kq.kanqiu.net;

import io.reactivex.disposables.CompositeDisposable;

public interface NetDisposableInterface {

    CompositeDisposable getCompositeDisposable();

    void showLoginExpires();

    /**
     * 显示提示
     */
    void showToast(String message);
}
