/*
 * Drives MainActivity through the page's bridge calls and the web view's callbacks. Each test
 * launches anew and calls bridge methods with JSON arguments, where "_dscbstub" names the page
 * function that an asynchronous answer is sent to. It then waits on the main looper until that
 * script is evaluated.
 */
package com.sq.byzjandroid;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.gturedi.views.StatefulLayout;
import cn.jpush.android.api.JPushInterface;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private static final String HOME = "https://app.example/mobile/index.html#/";

    @Test
    public void loginValuesAreKeptAcrossLaunchesUntilCleared() throws Exception {
        launch();
        for (String name : new String[]{"Username", "Password", "Token"}) {
            call("save" + name, "{\"data\":\"" + name + " value\"}");
        }
        // Closing and launching again gives a new activity, so the values must come from storage
        // that outlives it.
        close();
        launch();
        for (String name : new String[]{"Username", "Password", "Token"}) {
            assertEquals("\"" + name + " value\"", call("get" + name, "{}"));
            call("clear" + name, "{}");
            assertEquals("\"\"", call("get" + name, "{}"));
        }
    }

    @Test
    public void locationOrItsErrorReachesThePage() throws Exception {
        launch();
        DWebView oldPage = web();
        // This request belongs to the activity that is about to be recreated; the last assertion
        // checks that its web view is sent nothing.
        call("getLocation", "{\"_dscbstub\":\"located\"}");
        controller.recreate();
        activity = (MainActivity) controller.get();
        call("getLocation", "{\"_dscbstub\":\"located\"}");
        AMapLocation location = new AMapLocation("");
        location.setCity("杭州市");
        location.setDistrict("西湖区");
        location.setStreet("文三路");
        // The listener is called directly with a built location; a success joins city, district
        // and street into the address array.
        activity.mLocationListener.onLocationChanged(location);
        awaitPage("window.located({\"address\":[\"杭州市\",\"西湖区\",\"文三路\"],\"success\":true})");

        call("getLocation", "{\"_dscbstub\":\"failed\"}");
        location = new AMapLocation("");
        // A nonzero error code turns the answer into success false, with the error text as the
        // address.
        location.setErrorCode(12);
        location.setErrorInfo("缺少定位权限");
        activity.mLocationListener.onLocationChanged(location);
        awaitPage("window.failed({\"address\":\"" + location.getErrorInfo() + "\",\"success\":false})");
        assertNull(shadowOf(oldPage).getLastEvaluatedJavascript());
    }

    @Test
    public void alipayAnswersThePage() throws Exception {
        launch();
        call("startAlipay", "{\"data\":\"app_id=2021&biz_content=order\",\"_dscbstub\":\"paid\"}");
        awaitPage("window.paid()");
    }

    @Test
    public void clearCacheRemovesTheCookies() throws Exception {
        launch();
        // The cookie is set first, so the null read afterwards shows that the clear removed it,
        // not that none existed.
        CookieManager.getInstance().setCookie(HOME, "session=1");
        call("clearCache", "{\"_dscbstub\":\"cleared\"}");
        awaitPage("window.cleared({\"success\":true})");
        assertNull(CookieManager.getInstance().getCookie(HOME));
    }

    @Test
    public void pushIdIsThisInstallsRegistrationId() throws Exception {
        launch();
        String id = JPushInterface.getRegistrationID(activity);
        assertFalse(id.isEmpty());
        assertEquals("\"" + id + "\"", call("getPushId", "{}"));
    }

    @Test
    public void homePageErrorShowsRetryThatReloads() throws Exception {
        launch();
        StatefulLayout layout = activity.findViewById(R.id.state_layout);
        // An error for a URL other than the home page leaves the web view shown.
        receiveError("http://app.example/mobile/api/list");
        assertTrue(web().isShown());

        receiveError(HOME);
        assertFalse(web().isShown());
        assertNotNull(shown(layout, "网络异常，请重试"));
        // The blank page is loaded first, so the assertion below proves that retry loads the home
        // URL again.
        web().loadUrl("about:blank");
        shown(layout, "重试").performClick();
        assertEquals(HOME, shadowOf(web()).getLastLoadedUrl());
        assertTrue(web().isShown());
        assertNull(shown(layout, "重试"));
    }

    @Test
    public void backGoesBackInThePageElseCloses() throws Exception {
        launch();
        // The shadow reports whatever back history is set here, so both branches of back are taken
        // without loading pages.
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void receiveError(String url) {
        // The proxy's getUrl gives the parsed url, and every other method answers false, which
        // fits the request's boolean queries.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request, null);
    }

    /** The shown view with this text, or null. */
    private static View shown(View layout, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText skips children that are not visible, so a hidden button is not found;
        // it matches by containment and without regard to case, hence the exact comparison below.
        layout.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }
}
