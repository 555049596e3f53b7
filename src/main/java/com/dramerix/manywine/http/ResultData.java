/*
 * Generic response envelope with a status code, a message and a typed payload.
 */
package com.dramerix.manywine.http;

public class ResultData<T> {
    public String code;
    public String msg;
    public T data;

    public ResultData() {
    }

    public ResultData(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean isSuccess() {
        // Only the exact code "0" counts as success; a null code is failure.
        return "0".equals(code);
    }
}
