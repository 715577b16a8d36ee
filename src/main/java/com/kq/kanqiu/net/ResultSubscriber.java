/*
 * Holds its owner weakly and adds itself to the owner's CompositeDisposable, so disposing that
 * composite cancels the request.
 */
package com.kq.kanqiu.net;

import io.reactivex.observers.DisposableObserver;

import java.lang.ref.WeakReference;

/**
 * 管理Disposable
 *
 */
public abstract class ResultSubscriber<T> extends DisposableObserver<T> {

    protected WeakReference<NetDisposableInterface> disposable;

    public ResultSubscriber(NetDisposableInterface disposableInterface) {
        disposable = new WeakReference<>(disposableInterface);
        disposableInterface.getCompositeDisposable().add(this);
    }
}
