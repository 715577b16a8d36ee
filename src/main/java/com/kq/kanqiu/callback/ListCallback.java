/*
 * Child pages receive the parent's list through setMatches, and both a pull refresh and a new load
 * start by clearing the old error.
 */
package com.kq.kanqiu.callback;

/**
 * 由父页面加载列表后分发给各子页面
 */
public interface ListCallback<T> {
    void setMatches(T data);

    void showError(String message);

    void clearError();

    void refreshView();

    /**
     * 下拉刷新开始，旧的错误不再有效
     */
    default void onPullRefresh() {
        clearError();
    }

    /**
     * 新一次加载开始，旧的错误不再有效
     */
    default void onLoadStart() {
        clearError();
    }
}
