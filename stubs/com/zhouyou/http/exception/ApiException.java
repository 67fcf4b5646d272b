package com.zhouyou.http.exception;

/** Stand-in for RxEasyHttp's ApiException: why a request failed. */
public class ApiException extends Exception {
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getDisplayMessage() {
        return getMessage();
    }
}
