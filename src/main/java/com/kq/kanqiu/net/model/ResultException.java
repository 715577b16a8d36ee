/*
 * Unchecked exception that carries the envelope code with its message, so handlers can branch on
 * getCode.
 */
package com.kq.kanqiu.net.model;

/**
 * 接口返回的错误码和错误信息
 */
public class ResultException extends RuntimeException {
    private final int code;

    public ResultException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
