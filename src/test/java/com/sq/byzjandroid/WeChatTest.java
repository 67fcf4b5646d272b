/*
 * Checks the WeChat pay and share bridge calls and the two WeChat callback screens.
 * launchWithWeChat swaps MainActivity's private wxapi field for a proxy that records each sendReq
 * in sent. Replies are fed to WXPayEntryActivity and WXEntryActivity, which are built directly as
 * WeChat would start them.
 */
package com.sq.byzjandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sq.byzjandroid.wxapi.WXEntryActivity;
import com.sq.byzjandroid.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zhouyou.http.EasyHttp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.UploadServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatTest extends AppTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Holds requests in the order they were sent; the share loop relies on its size to know that
     * each one has arrived.
     */
    private final List<BaseReq> sent = new ArrayList<>();

    /** Starts the app and hands MainActivity an IWXAPI that records what it is sent, standing for the WeChat app. */
    private void launchWithWeChat() throws Exception {
        launch();
        Field wxapi = MainActivity.class.getDeclaredField("wxapi");
        wxapi.setAccessible(true);
        // The field is set after launch, so whatever MainActivity did with its own instance during
        // startup is not recorded.
        wxapi.set(activity, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") ? sent.add((BaseReq) args[0]) : null));
    }

    @Test
    public void payOrderGoesToWeChatAndItsReplyToThePage() throws Exception {
        launchWithWeChat();
        // An order that has only appid sends nothing to WeChat.
        call("startWeChatPay", "{\"data\":{\"appid\":\"wx1\"},\"_dscbstub\":\"failed\"}");
        assertTrue(sent.isEmpty());
        call("startWeChatPay", "{\"data\":{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\","
                + "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"},\"_dscbstub\":\"paid\"}");
        PayReq pay = (PayReq) sent.get(0);
        assertEquals(Arrays.asList("wx1", "p", "pp", "n", "1700000000", "Sign=WXPay", "s"), Arrays.asList(
                pay.appId, pay.partnerId, pay.prepayId, pay.nonceStr, pay.timeStamp, pay.packageValue, pay.sign));

        WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // A reply that is not a pay response still closes the screen and calls the page function
        // with no arguments.
        screen.onResp(new SendMessageToWX.Resp());
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The first call's stub was failed and the second's paid; the two replies reach them in
        // that order.
        assertEquals("window.failed()", page());
        screen = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        screen.onResp(new PayResp());
        assertTrue(screen.isFinishing());
        awaitPage("window.paid()");
    }

    @Test
    public void shareSendsTheWebpageWithTheDownloadedImage() throws Exception {
        File image = UploadTest.image(temporary.newFolder());
        UploadServer server = new UploadServer(image.getParentFile());
        launchWithWeChat();
        EasyHttp.getInstance().setBaseUrl(server.url());
        // A share that has only a title is expected to send nothing, since the counts awaited
        // below start from an empty list.
        call("startShare", "{\"data\":{\"title\":\"标题\"}}");
        String share = "{\"data\":{\"title\":\"标题\",\"desc\":\"描述\",\"url\":\"http://app.example/p/1\",\"image\":\""
                + server.url() + "/share.png\",\"type\":";
        // Type 1 goes to a chat session and type 2 to the timeline; each is awaited because the
        // image is downloaded first.
        for (int type = 1; type <= 2; type++) {
            call("startShare", share + type + "}}");
            // This copy of type is effectively final, so the lambda can capture it.
            int count = type;
            await(() -> sent.size() == count);
            SendMessageToWX.Req request = (SendMessageToWX.Req) sent.get(count - 1);
            assertEquals(type == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, request.scene);
            assertEquals("http://app.example/p/1", ((WXWebpageObject) request.message.mediaObject).webpageUrl);
            assertEquals("标题描述", request.message.title + request.message.description);
            Bitmap thumb = BitmapFactory.decodeByteArray(request.message.thumbData, 0, request.message.thumbData.length);
            // The 80x60 image comes back 60 wide in the thumbnail, so the thumbnail is scaled down
            // from the download.
            assertEquals(60, thumb.getWidth());
        }
        server.stop();
        // The downloaded image is also saved byte for byte at this fixed path on external storage.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File("/sdcard/byzj/shareimage/share.png").toPath()));

        WXEntryActivity screen = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp reply = new SendMessageToWX.Resp();
        // A cancelled share still closes the callback screen.
        reply.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        screen.onResp(reply);
        assertTrue(screen.isFinishing());
    }
}
