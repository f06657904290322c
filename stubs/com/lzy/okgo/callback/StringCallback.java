package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

/**
 * Replacement for OkGo's StringCallback (OkGo is not served here): called on the main thread,
 * onSuccess with the text of a 2xx answer, onError otherwise.
 */
public abstract class StringCallback {
    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
    }
}
