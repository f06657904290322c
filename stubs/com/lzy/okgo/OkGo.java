package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

/**
 * Replacement for the OkGo library (not served here): only OkGo.post, whose request hands the work to OkHttp.
 */
public class OkGo {
    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }
}
