package com.kq.kanqiu.net;

import io.reactivex.f.a;

import java.lang.ref.WeakReference;

/**
 * 管理Disposable
 *
 */
public abstract class ResultSubscriber<T> extends a<T> {

    protected WeakReference<NetDisposableInterface> disposable;

    public ResultSubscriber(NetDisposableInterface disposableInterface) {
        disposable = new WeakReference<>(disposableInterface);
        disposableInterface.getCompositeDisposable().a(this);
    }
}
