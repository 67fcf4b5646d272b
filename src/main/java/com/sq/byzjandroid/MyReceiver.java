/*
 * Handles JPush broadcasts according to their action. A notification that arrives while the app is
 * in the foreground is cleared from the tray and shown as a dialog; its confirm button posts a
 * PushEvent, which MainActivity forwards to the page. A notification tapped while the app is in
 * the background instead launches MainActivity with the push's type and orderId as extras. Other
 * actions are only logged. Any exception, such as a missing bundle or malformed extras JSON, is
 * caught and printed.
 */
package com.sq.byzjandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.sq.byzjandroid.util.Events;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                LogUtils.e("[MyReceiver] 接收Registration Id : " + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                LogUtils.e("[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                LogUtils.e("[MyReceiver] 接收到推送下来的通知");

                // While the app is in the background, the system notification stays in place and
                // is handled when tapped.
                if (AppUtils.isAppForeground()) {
                    JPushInterface.clearAllNotifications(context);
                    JSONObject js = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    showDialog(bundle, js);
                }

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                LogUtils.e("[MyReceiver] 用户点击打开了通知");

                // Taps while the app is in the foreground are ignored here; MainActivity replays
                // the extras after its page loads.
                if (!AppUtils.isAppForeground()) {
                    JSONObject js = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Intent openIntent = new Intent(context,MainActivity.class);
                    // getString coerces non-string values, so an orderId of 42 arrives as "42"; a
                    // missing key throws, and nothing is launched.
                    openIntent.putExtra(MainActivity.KEY_TYPE,js.getString("type"));
                    openIntent.putExtra(MainActivity.KEY_ORDERID,js.getString("orderId"));
                    ActivityUtils.startActivity(openIntent);
                }

            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                LogUtils.e("[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                LogUtils.w("[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                LogUtils.e("[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showDialog(Bundle bundle ,final JSONObject json){
        String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
        String content = bundle.getString(JPushInterface.EXTRA_ALERT);
        // A dialog needs an activity window, so the current top activity is used instead of the
        // receiver's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUtils.getTopActivity());
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton("打开", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.e(json);
                postPushEvent(json);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only logs, and the push is dropped.
                LogUtils.e(json);
            }
        });
        builder.show();
    }

    private void postPushEvent(JSONObject js) {
        // Both keys are required; if either is missing, no event is posted.
        try {
            Events.PushEvent event = new Events.PushEvent();
            event.type = js.getString("type");
            event.orderId = js.getString("orderId");
            EventBus.getDefault().post(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
