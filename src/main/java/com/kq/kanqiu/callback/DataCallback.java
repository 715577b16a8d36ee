/*
 * Child pages receive data through onDataLoaded after the parent loads it; by default,
 * onPullRefresh clears errors and updateState just redraws.
 */
package com.kq.kanqiu.callback;

/**
 * 由父页面加载数据后分发给各子页面
 */
public interface DataCallback<T> {
    void onDataLoaded(T data);

    void showError(String message);

    void clearError();

    void refreshView();

    void setTypeKey(String typeKey);

    /**
     * 下拉刷新开始，旧的错误不再有效
     */
    default void onPullRefresh() {
        clearError();
    }

    default void updateState() {
        refreshView();
    }
}
