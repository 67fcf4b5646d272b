/*
 * Prepares the app process before any activity starts: the utility library, the HTTP client
 * pointed at the backend base URL, and the push client.
 */
package com.sq.byzjandroid;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.Utils;
import com.sq.byzjandroid.util.Constants;
import com.zhouyou.http.EasyHttp;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        EasyHttp.init(this);
        EasyHttp.getInstance().setBaseUrl(Constants.HOST_URL);
        JPushInterface.init(this);
    }
}
