/*
 * Activity that the WeChat SDK opens with a result intent. onCreate builds an API object with the
 * app id and passes it the launching intent, and the SDK then calls onReq or onResp on this
 * activity. onResp logs the outcome and closes the activity.
 */
package com.sq.byzjandroid.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.blankj.utilcode.util.LogUtils;
import com.sq.byzjandroid.R;
import com.sq.byzjandroid.util.Constants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** 微信分享回调 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID);
        // The api must be created before handleIntent, which routes the intent to this handler.
        api.handleIntent(getIntent(), this);
    }

    /**
     * Requests from WeChat are ignored and the activity stays open.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Success is also logged at error level.
            LogUtils.e("分享成功");
        } else {
            LogUtils.e(baseResp.errStr);
        }
        // Finishes on success and on failure alike.
        this.finish();
    }
}
