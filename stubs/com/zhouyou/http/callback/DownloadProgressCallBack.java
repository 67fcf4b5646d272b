package com.zhouyou.http.callback;

import com.zhouyou.http.exception.ApiException;

/** Stand-in for RxEasyHttp's DownloadProgressCallBack: a download's progress and end, on the main thread. */
public abstract class DownloadProgressCallBack<T> {
    public abstract void update(long bytesRead, long contentLength, boolean done);

    public abstract void onStart();

    public abstract void onComplete(String path);

    public abstract void onError(ApiException e);
}
