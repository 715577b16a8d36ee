/*
 * Envelope keyed on err instead of code; success means err equals 0.
 */
package com.kq.kanqiu.net.model;

/**
 * {"err":0,"msg":"...","data":...}，err 为 0 时成功
 */
public class ResultDataERRZero<T> implements IResultData<T> {
    public int err;
    public String msg;
    public T data;

    @Override
    public int getSuccessCode() {
        // If the response has no err field, Gson leaves the int at 0, so it reads as success.
        return 0;
    }

    @Override
    public int getCode() {
        return err;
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
