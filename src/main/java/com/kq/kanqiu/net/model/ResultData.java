/*
 * Envelope whose success code is 200; getCode and getMessage return the public code and msg fields
 * that Gson fills.
 */
package com.kq.kanqiu.net.model;

/**
 * {"code":200,"msg":"...","data":...}，code 为 200 时成功
 */
public class ResultData<T> implements IResultData<T> {
    public int code;
    public String msg;
    public T data;

    @Override
    public int getSuccessCode() {
        return 200;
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
