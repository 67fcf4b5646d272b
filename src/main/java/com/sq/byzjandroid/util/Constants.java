/*
 * Holds the server and home page addresses, the WeChat app id that both WeChat callback activities
 * pass to the SDK, and three package-prefixed key strings.
 */
package com.sq.byzjandroid.util;

public class Constants {
    public static final String HOST_URL = "http://app.example";
    public static final String HOME_URL = "http://app.example/jybapp/index.html#/";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static final String USERNAME = "com.sq.byzjandroid.username";
    public static final String PASSWORD = "com.sq.byzjandroid.password";
    public static final String TOKEN = "com.sq.byzjandroid.token";
}
