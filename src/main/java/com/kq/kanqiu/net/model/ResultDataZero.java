/*
 * Same envelope as ResultData, but success means code is 0.
 */
package com.kq.kanqiu.net.model;

/**
 * {"code":0,"msg":"...","data":...}，code 为 0 时成功
 */
public class ResultDataZero<T> implements IResultData<T> {
    public int code;
    public String msg;
    public T data;

    @Override
    public int getSuccessCode() {
        // If the response has no code field, Gson leaves the int at its default of 0, so it also
        // reads as success.
        return 0;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return msg;
    }

    @Override
    public T getData() {
        return data;
    }
}
