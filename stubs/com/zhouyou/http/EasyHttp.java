/*
 * Runs uploads and downloads through one OkHttpClient held by a static instance that init creates
 * and setBaseUrl configures, so post and downLoad need both calls first because they resolve their
 * path against that base URL. Each request goes through enqueue, which turns network failures,
 * non-2xx status codes and read errors into an ApiException passed to the caller on the main
 * thread, and then closes the response. An upload answers with the body text. A download streams
 * to disk in 8 KB chunks, posting progress after each chunk and then a final update marked done.
 */
package com.zhouyou.http;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for RxEasyHttp (com.zhouyou.http is served by no registry here): a base URL that paths
 * resolve against, a multipart POST and a download, done by OkHttp. Callbacks run on the main thread.
 */
public final class EasyHttp {

    private static EasyHttp instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HttpUrl baseUrl;

    public static void init(Application application) {
        // The application argument is ignored in this stub, whereas RxEasyHttp keeps it as its
        // context.
        instance = new EasyHttp();
    }

    public static EasyHttp getInstance() {
        return instance;
    }

    public EasyHttp setBaseUrl(String url) {
        baseUrl = HttpUrl.get(url);
        return this;
    }

    public static PostRequest post(String path) {
        return new PostRequest(instance.baseUrl.resolve(path));
    }

    public static DownloadRequest downLoad(String url) {
        return new DownloadRequest(instance.baseUrl.resolve(url));
    }

    public static class PostRequest {
        private final HttpUrl url;
        private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

        PostRequest(HttpUrl url) {
            this.url = url;
        }

        /** Sends the file as the multipart form field key; progress is not reported. */
        public PostRequest params(String key, File file, String fileName, Object progress) {
            body.addFormDataPart(key, fileName, RequestBody.create(MediaType.get("application/octet-stream"), file));
            return this;
        }

        public void execute(final SimpleCallBack<String> callBack) {
            instance.enqueue(new Request.Builder().url(url).post(body.build()).build(), new Answer() {
                @Override
                void onResponse(Response response) throws IOException {
                    final String body = response.body().string();
                    instance.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(body);
                        }
                    });
                }

                @Override
                void onError(ApiException e) {
                    callBack.onError(e);
                }
            });
        }
    }

    public static class DownloadRequest {
        private final HttpUrl url;
        private String savePath;

        DownloadRequest(HttpUrl url) {
            this.url = url;
        }

        public DownloadRequest savePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        /** Saves the body in the save path under the URL's file name. */
        public void execute(final DownloadProgressCallBack<String> callBack) {
            callBack.onStart();
            instance.enqueue(new Request.Builder().url(url).build(), new Answer() {
                @Override
                void onResponse(Response response) throws IOException {
                    File dir = new File(savePath);
                    dir.mkdirs();
                    final File file = new File(dir, url.pathSegments().get(url.pathSize() - 1));
                    final long length = response.body().contentLength();
                    long read = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            read += n;
                            progress(read, length, false);
                        }
                    }
                    progress(read, length, true);
                    instance.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onComplete(file.getPath());
                        }
                    });
                }

                private void progress(final long read, final long length, final boolean done) {
                    instance.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.update(read, length, done);
                        }
                    });
                }

                @Override
                void onError(ApiException e) {
                    callBack.onError(e);
                }
            });
        }
    }

    /** What a request's caller does with a successful response, off the main thread, or with an error, on it. */
    private abstract static class Answer {
        abstract void onResponse(Response response) throws IOException;

        abstract void onError(ApiException e);
    }

    private void enqueue(Request request, final Answer answer) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(new ApiException("Cannot reach the server: " + e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        answer.onResponse(response);
                    } else {
                        fail(new ApiException("HTTP error " + response.code() + " " + response.message(), null));
                    }
                } catch (IOException e) {
                    fail(new ApiException("The response could not be read: " + e.getMessage(), e));
                } finally {
                    response.close();
                }
            }

            private void fail(final ApiException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        answer.onError(e);
                    }
                });
            }
        });
    }
}
