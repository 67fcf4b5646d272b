/*
 * Activity that the WeChat SDK opens with a pay result. The intent goes to the SDK, which calls
 * onResp. A pay-type response posts WechatPayFinishEvent on the default EventBus for subscribers
 * elsewhere. The activity then closes whatever the type.
 */
package com.sq.byzjandroid.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.blankj.utilcode.util.LogUtils;
import com.sq.byzjandroid.R;
import com.sq.byzjandroid.util.Constants;
import com.sq.byzjandroid.util.Events;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // The error code appears only in this log line, never in the posted event.
        LogUtils.e("onPayFinish, errCode = " + resp.errCode);

        // Only pay responses post the event. The event has no fields, so subscribers cannot tell
        // success, failure and cancel apart.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(new Events.WechatPayFinishEvent());
        }
        this.finish();
    }

    /**
     * Requests are ignored, and this activity is not finished for them.
     */
    @Override
    public void onReq(BaseReq req) {}
}
