/*
 * Common view of the response envelopes, so callers compare getCode with getSuccessCode.
 */
package com.kq.kanqiu.net.model;

/**
 * 接口返回数据的外层结构
 */
public interface IResultData<T> {

    /**
     * 表示成功的返回码
     */
    int getSuccessCode();

    int getCode();

    String getMessage();

    T getData();
}
