package com.lzy.okgo.model;

/**
 * Replacement for OkGo's Response (OkGo is not served here): the answer's text, null when nothing came back.
 */
public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
