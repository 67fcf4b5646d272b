/*
 * Hosts the web app in a DSBridge web view and carries out the native work that JsApi requests
 * over EventBus. Each start event for location, Alipay, WeChat pay, sharing or image picking lands
 * in a subscriber here. The outcome goes back as a result event that JsApi turns into the page's
 * callback, while push taps call the page's onPush handler directly. The activity receives events
 * only between onStart and onStop, whereas JsApi stays registered until onDestroy. Push details
 * that arrive in the launch intent are held until the page first finishes loading and are then
 * handed to it once.
 */
package com.sq.byzjandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.gturedi.views.StatefulLayout;
import com.sq.byzjandroid.util.Constants;
import com.sq.byzjandroid.util.Events;
import com.sq.byzjandroid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;

public class MainActivity extends AppCompatActivity {

    /**
     * Intent extra keys that MyReceiver fills when a tapped notification opens this activity.
     */
    public static final String KEY_TYPE = "com.sq.byzjandroid.type";
    public static final String KEY_ORDERID = "com.sq.byzjandroid.orderid";

    private DWebView dWebView;
    private JsApi jsApi;
    private StatefulLayout statefulLayout;

    /**
     * Matched in onActivityResult to recognize the picker's result.
     */
    private final int IMAGE_REQUEST_CODE_CHOOSE = 10000;

    /**
     * Non-null while a location request is running; startLocation and stopLocation use it as the
     * busy flag.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Posts one success or failure event for each non-null fix and then tears the client down, so
     * every request is one-shot; a null location posts nothing.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (null != aMapLocation) {
                // An error code of 0 marks a successful fix; any other code sends getErrorInfo to
                // the page.
                if (aMapLocation.getErrorCode() == 0) {
                    //定位成功
                    Events.LocationSuccessEvent event = new Events.LocationSuccessEvent();
                    event.city = aMapLocation.getCity();
                    event.district = aMapLocation.getDistrict();
                    event.street = aMapLocation.getStreet();
                    EventBus.getDefault().post(event);
                    stopLocation();
                } else {
                    //定位失败
                    Events.LocationFailureEvent event = new Events.LocationFailureEvent();
                    event.message = aMapLocation.getErrorInfo();
                    EventBus.getDefault().post(event);
                    stopLocation();
                }
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startLocation(Events.StartLocationEvent event) {
        // A request already in progress is reused, and its result completes whichever handler
        // JsApi stored most recently.
        if (mLocationClient != null) {
            return;
        }

        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(mLocationListener);

        mLocationOption = new AMapLocationClientOption();

        // Asks for a single high-accuracy fix with address details, because JsApi reports city,
        // district and street.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setNeedAddress(true);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }

    /**
     * Stops and destroys the client and clears the field, so the next StartLocationEvent builds a
     * new one.
     */
    private void stopLocation() {
        if (mLocationClient == null) {
            return;
        }
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        mLocationClient = null;
    }

    private static final int SDK_PAY_FLAG = 1;

    /**
     * Brings the Alipay result from the worker thread back to the main thread; only msg.what is
     * checked, and the result map in msg.obj is not read.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // 支付完成后通知webview处理
                    EventBus.getDefault().post(new Events.AlipayFinishEvent());
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startAlipay(final Events.StartAlipayEvent event) {
        // payV2 blocks until the Alipay flow ends, so it runs on its own thread; true asks the SDK
        // to show its loading UI.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(MainActivity.this);
                Map<String, String> result = alipay.payV2(event.info, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private IWXAPI wxapi;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startWxpay(Events.StartWechatPayEvent event) {
        // Reads the seven payment fields; a missing key or a null info object ends up in the
        // catch.
        JSONObject js = event.info;

        try {
            PayReq request = new PayReq();
            request.appId = js.getString("appid");
            request.partnerId = js.getString("partnerid");
            request.prepayId = js.getString("prepayid");
            request.nonceStr = js.getString("noncestr");
            request.timeStamp = js.getString("timestamp");
            request.packageValue = js.getString("package");
            request.sign = js.getString("sign");

            // A false return means WeChat did not accept the request, and throwing sends that case
            // down the same failure path.
            if (!wxapi.sendReq(request)) {
                throw new IllegalStateException("WeChat did not take the request");
            }
            LogUtils.e("调起微信支付成功");
        } catch (Exception e) {
            LogUtils.e("调起微信支付失败");
            // The finish event is still posted on failure, so the page's callback gets completed.
            EventBus.getDefault().post(new Events.WechatPayFinishEvent());
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startShare(final Events.StartShareEvent event) {
        // Downloads the share image first so it can serve as the message thumbnail; if the
        // download fails, nothing is shared.
        EasyHttp.downLoad(event.image)
                .savePath("/sdcard/byzj/shareimage")
                .execute(new DownloadProgressCallBack<String>() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(String path) {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = event.url;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = event.title;
                        msg.description = event.desc;
                        Bitmap thumbBmp = BitmapFactory.decodeFile(path);
                        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The current time in milliseconds works as a transaction id that tells
                        // this request apart from others.
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        // type 1 shares into a chat session; any other value, such as 2, posts to
                        // the timeline.
                        if (event.type == 1) {
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                        } else {
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        }
                        wxapi.sendReq(req);

                    }

                    @Override
                    public void onError(ApiException e) {

                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPush(Events.PushEvent event) {
        // Calls the page's JS handler onPush with [type, orderId], for example when the user
        // confirms the foreground push dialog.
        dWebView.callHandler("onPush", new Object[]{event.type, event.orderId});
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pickImage(Events.UploadImageEvent event) {
        // Opens the Matisse image picker; the chosen path comes back through onActivityResult
        // under IMAGE_REQUEST_CODE_CHOOSE.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(false)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.8f)
                .imageEngine(new PicassoEngine())
                .forResult(IMAGE_REQUEST_CODE_CHOOSE);
    }

    /**
     * Uploads the shrunken image and posts one UploadImageCompleteEvent per response; network
     * errors, non-200 codes and unreadable bodies all count as failures.
     */
    private void uploadImage(String path) {
        File file = imageFactory(path);

        EasyHttp.post("/app/customer/upload")
                .params("file", file, file.getName(), null)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        LogUtils.e(e);
                        Events.UploadImageCompleteEvent event = new Events.UploadImageCompleteEvent();
                        event.success = false;
                        event.info = e.getDisplayMessage();
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onSuccess(String s) {
                        LogUtils.e(s);
                        try {
                            JSONObject js = new JSONObject(s);
                            int code = js.getInt("code");
                            Events.UploadImageCompleteEvent event = new Events.UploadImageCompleteEvent();
                            // A body such as {"code":200,"object":{"filename":"a.jpg"}} yields
                            // success with info "a.jpg"; any other code uses the body's "msg" as
                            // info.
                            if (code == 200) {
                                js = js.getJSONObject("object");
                                event.success = true;
                                event.info = js.getString("filename");
                            } else {
                                event.success = false;
                                event.info = js.getString("msg");
                            }
                            EventBus.getDefault().post(event);
                        } catch (JSONException e) {
                            // A missing key, such as no "object" on a 200 reply, still produces a
                            // failure event, so JsApi's handler is completed.
                            e.printStackTrace();
                            Events.UploadImageCompleteEvent event = new Events.UploadImageCompleteEvent();
                            event.success = false;
                            event.info = e.getMessage();
                            EventBus.getDefault().post(event);
                        }
                    }
                });
    }

    /**
     * Push target taken from the launch intent; both fields stay set until the page has finished
     * loading once.
     */
    private String type;
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BarUtils.setStatusBarLightMode(this, true);

        // Created before onStart registers for the pay and share events, since both handlers call
        // wxapi directly.
        wxapi = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID);
        wxapi.registerApp(Constants.WX_APP_ID);
        // JsApi registers on EventBus in its constructor, so it receives results from this point
        // on.
        jsApi = new JsApi(this);
        dWebView = findViewById(R.id.dwebview);
        statefulLayout = findViewById(R.id.state_layout);

        statefulLayout.showContent();

        dWebView.getSettings().setJavaScriptEnabled(true);
        dWebView.getSettings().setDomStorageEnabled(true);
        // A null namespace exposes JsApi's methods under DSBridge's default namespace.
        dWebView.addJavascriptObject(jsApi, null);

        dWebView.loadUrl("https://app.example/mobile/index.html#/");

        type = getIntent().getStringExtra(MainActivity.KEY_TYPE);
        orderId = getIntent().getStringExtra(MainActivity.KEY_ORDERID);

        dWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire more than once, and clearing the fields after the first
                // call keeps the push from being replayed on later loads.
                if (type != null && orderId != null) {
                    dWebView.callHandler("onPush", new Object[]{type, orderId});
                    type = null;
                    orderId = null;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String errorUrl = request.getUrl().toString();
                // Only a failure of the entry page shows the error screen; failures of other
                // resources get the default handling.
                if (errorUrl.equals("https://app.example/mobile/index.html#/")) {
                    statefulLayout.showError("网络异常，请重试", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying reloads the entry page and hides the error view at once; a
                            // new failure brings it back.
                            dWebView.loadUrl("https://app.example/mobile/index.html#/");
                            statefulLayout.showContent();
                        }
                    });
                } else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
        requestPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and push events reach this activity only while it is started; events posted while
        // it is stopped are not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration that JsApi's constructor performs.
        EventBus.getDefault().unregister(jsApi);
    }

    private void requestPermissions() {
        // Asks for the location and storage groups up front; neither callback changes anything
        // here.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION, Permission.Group.STORAGE)
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {

                    }
                })
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {

                    }
                })
                .start();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and leaves the activity only when there is
        // none.
        if (dWebView.canGoBack()) {
            dWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns a non-OK code, so nothing is uploaded and the page's upload
        // callback gets no reply.
        if (requestCode == IMAGE_REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            List<String> path = Matisse.obtainPathResult(data);
            // Only the first chosen path is used.
            uploadImage(path.get(0));
        }
    }

    /**
     * Scales to exactly 400×400 without keeping the aspect ratio, so a 1200×800 photo becomes
     * 400×400, and saves it as JPEG at quality 50.
     */
    private File imageFactory(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
        bitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, false);

        File cache = getExternalCacheDir();
        // The fixed name means each upload overwrites the previous file in the external cache
        // directory.
        File image = new File(cache, "test.jpg");
        try {
            FileOutputStream os = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
            os.close();
        } catch (IOException e) {
            // A write error is only printed, and the file is returned anyway.
            e.printStackTrace();
        }
        return image;
    }
}
