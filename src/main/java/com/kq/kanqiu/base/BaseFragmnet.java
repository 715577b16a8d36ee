/*
 * Base fragment that inflates the layout from getLayoutId and, once the view exists, runs the
 * setup hooks in a fixed order: initView, onLazyLoad, initData, initListener, afterInitView. It
 * holds the CompositeDisposable that network requests register with through
 * NetDisposableInterface, and it clears that container when the fragment is destroyed. Login
 * expiry is handed on to the host activity, and toasts are skipped once the fragment is detached.
 */
package com.kq.kanqiu.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kq.kanqiu.net.NetDisposableInterface;
import com.kq.kanqiu.util.AppState.UserManager;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Fragment 基类：视图创建后依次调用 initView、onLazyLoad、initData、initListener、afterInitView
 */
public abstract class BaseFragmnet extends Fragment implements NetDisposableInterface {
    /**
     * Same ActivityStack instance as BaseActivity.activityStack, so fragments and activities share
     * one stack.
     */
    public static final ActivityStack activityStack = BaseActivity.activityStack;

    /**
     * Lives for the whole fragment rather than just its view, and is only cleared in onDestroy.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    public abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs first so views are bound before data loading or listeners touch them;
        // afterInitView runs last, after everything else is set up.
        initView(view);
        onLazyLoad();
        initData();
        initListener();
        afterInitView(view);
    }

    @Override
    public void onDestroy() {
        // Disposes requests still in flight so their callbacks no longer reach this fragment.
        compositeDisposable.clear();
        super.onDestroy();
    }

    public void initView(View view) {
    }

    public void onLazyLoad() {
    }

    public void initData() {
    }

    public void initListener() {
    }

    public void afterInitView(View view) {
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    @Override
    public void showLoginExpires() {
        // Forwarded only when the host activity implements NetDisposableInterface; otherwise
        // nothing happens.
        if (getActivity() instanceof NetDisposableInterface) {
            ((NetDisposableInterface) getActivity()).showLoginExpires();
        }
    }

    @Override
    public void showToast(String message) {
        // getActivity is null once the fragment is detached, and a late toast is then dropped.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 未登录时提示并打开登录页，返回 true
     */
    public boolean needLogin() {
        return UserManager.needLogin(getActivity());
    }
}
