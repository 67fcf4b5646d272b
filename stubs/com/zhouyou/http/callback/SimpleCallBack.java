package com.zhouyou.http.callback;

import com.zhouyou.http.exception.ApiException;

/** Stand-in for RxEasyHttp's SimpleCallBack: the answer to a request, on the main thread. */
public abstract class SimpleCallBack<T> {
    public abstract void onError(ApiException e);

    public abstract void onSuccess(T t);
}
