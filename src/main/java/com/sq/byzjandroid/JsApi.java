/*
 * Exposes native features to the page's JavaScript through a DSBridge object that MainActivity
 * registers on its web view. The single-argument methods answer at once, storing, reading or
 * removing strings in the default SPUtils preferences. The methods that also take a
 * CompletionHandler park it in a field, post a start event on the default EventBus and return.
 * MainActivity does the work and posts a result event, which the matching subscriber here receives
 * on the main thread and passes to the parked handler. Each slot keeps only the latest handler, so
 * a second call made before its result arrives replaces the first caller.
 */
package com.sq.byzjandroid;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sq.byzjandroid.util.Constants;
import com.sq.byzjandroid.util.Events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class JsApi {

    /**
     * Kept only to look up the push registration ID.
     */
    private Context context;

    /**
     * Pending page callbacks, one per async feature; the call that starts the work sets the field,
     * and the result subscriber reads it.
     */
    private CompletionHandler<JsonObject> locationHandler;
    private CompletionHandler alipayFinishHandler;
    private CompletionHandler wechatPayFinishHandler;
    private CompletionHandler<JsonObject> uploadImageHandler;

    public JsApi(Context context) {
        this.context = context;
        // Registering here lets result events reach this object from construction on; MainActivity
        // unregisters it in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Replies {"address":[city, district, street], "success":true}; with no pending location call
     * the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationSuccess(Events.LocationSuccessEvent event) {
        LogUtils.e(event.city);
        if (locationHandler != null) {
            JsonObject js = new JsonObject();
            JsonArray address = new JsonArray();
            address.add(event.city);
            address.add(event.district);
            address.add(event.street);
            js.add("address", address);
            js.addProperty("success", true);
            locationHandler.complete(js);
        }
    }

    /**
     * On failure "address" holds the error text as a plain string rather than an array, so the
     * page has to check "success" before reading it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationFailure(Events.LocationFailureEvent event) {
        LogUtils.e(event.message);
        if (locationHandler != null) {
            JsonObject js = new JsonObject();
            js.addProperty("address", event.message);
            js.addProperty("success", false);
            locationHandler.complete(js);
        }
    }

    /**
     * Completes with no value: the page learns only that the payment flow ended, not its outcome.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlipayFinish(Events.AlipayFinishEvent event) {
        if (alipayFinishHandler != null) {
            alipayFinishHandler.complete();
        }
    }

    /**
     * MainActivity posts this event when the payment request could not be sent; the reply carries
     * no result either.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWechatPayFinish(Events.WechatPayFinishEvent event) {
        if (wechatPayFinishHandler != null) {
            wechatPayFinishHandler.complete();
        }
    }

    /**
     * Replies {"success":…, "info":…}, where info is the server filename on success or an error
     * message otherwise, as set by MainActivity's upload callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadImageComplete(Events.UploadImageCompleteEvent event) {
        if (uploadImageHandler != null) {
            JsonObject js = new JsonObject();
            js.addProperty("success", event.success);
            js.addProperty("info", event.info);
            uploadImageHandler.complete(js);
        }
    }

    /**
     * msg must be a String, or the cast throws; the same holds for savePassword and saveToken.
     */
    @JavascriptInterface
    public void saveUsername(Object msg) {
        SPUtils.getInstance().put(Constants.USERNAME, (String) msg);
    }

    /**
     * The argument is ignored; the saved string comes back, or SPUtils' default when nothing was
     * saved.
     */
    @JavascriptInterface
    public String getUsername(Object msg) {
        LogUtils.e("username");
        return SPUtils.getInstance().getString(Constants.USERNAME);
    }

    @JavascriptInterface
    public void clearUsername(Object msg) {
        SPUtils.getInstance().remove(Constants.USERNAME);
    }

    @JavascriptInterface
    public void savePassword(Object msg) {
        SPUtils.getInstance().put(Constants.PASSWORD, (String) msg);
    }

    @JavascriptInterface
    public String getPassword(Object msg) {
        return SPUtils.getInstance().getString(Constants.PASSWORD);
    }

    @JavascriptInterface
    public void clearPassword(Object msg) {
        SPUtils.getInstance().remove(Constants.PASSWORD);
    }

    @JavascriptInterface
    public void saveToken(Object msg) {
        SPUtils.getInstance().put(Constants.TOKEN, (String) msg);
    }

    @JavascriptInterface
    public String getToken(Object msg) {
        return SPUtils.getInstance().getString(Constants.TOKEN);
    }

    @JavascriptInterface
    public void clearToken(Object msg) {
        SPUtils.getInstance().remove(Constants.TOKEN);
    }

    /**
     * msg is ignored; MainActivity starts a one-shot location only if none is running, and the
     * outcome arrives in onLocationSuccess or onLocationFailure.
     */
    @JavascriptInterface
    public void getLocation(Object msg, CompletionHandler<JsonObject> handler) {
        this.locationHandler = handler;
        EventBus.getDefault().post(new Events.StartLocationEvent());
    }

    /**
     * msg must be the order string, which goes unchanged to the Alipay SDK.
     */
    @JavascriptInterface
    public void startAlipay(Object msg, CompletionHandler handler) {
        alipayFinishHandler = handler;
        Events.StartAlipayEvent event = new Events.StartAlipayEvent();
        event.info = (String) msg;
        EventBus.getDefault().post(event);
    }

    /**
     * msg must be a JSONObject holding the payment fields that MainActivity reads; any other type
     * makes the cast throw.
     */
    @JavascriptInterface
    public void startWeChatPay(Object msg, CompletionHandler handler) {
        wechatPayFinishHandler = handler;
        Events.StartWechatPayEvent event = new Events.StartWechatPayEvent();
        event.info = (JSONObject) msg;
        EventBus.getDefault().post(event);
    }

    /**
     * All five keys are required; if one is missing, the JSONException is printed, nothing is
     * posted, and the page gets no reply because this call has no handler.
     */
    @JavascriptInterface
    public void startShare(Object msg) {
        JSONObject js = (JSONObject) msg;
        try {
            Events.StartShareEvent event = new Events.StartShareEvent();
            event.title = js.getString("title");
            event.desc = js.getString("desc");
            event.url = js.getString("url");
            event.image = js.getString("image");
            // getInt also accepts a numeric string such as "1", but a non-numeric value throws.
            event.type = js.getInt("type");

            EventBus.getDefault().post(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void clearCache(Object msg, final CompletionHandler<JsonObject> handler) {
        // Android calls back once removal finishes; the boolean, which says whether any cookies
        // were removed, is passed on as "success".
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                JsonObject js = new JsonObject();
                js.addProperty("success", value);
                handler.complete(js);
            }
        });
        // flush writes the cookie store to persistent storage so the removal sticks.
        CookieManager.getInstance().flush();
    }

    @JavascriptInterface
    public String getPushId(Object msg) {
        String id = JPushInterface.getRegistrationID(context);
        LogUtils.e(id);
        return id;
    }

    /**
     * msg is ignored; if the user leaves the picker without choosing, MainActivity uploads nothing
     * and this handler gets no reply.
     */
    @JavascriptInterface
    public void uploadImage(Object msg, CompletionHandler<JsonObject> handler) {
        uploadImageHandler = handler;
        EventBus.getDefault().post(new Events.UploadImageEvent());
    }

}
