package com.sq.byzjandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the launcher does, and acts as the page's script through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;

    /** Starts the activity that the intent names, MainActivity when it is the launcher's. */
    @SuppressWarnings("unchecked")
    protected void start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = (MainActivity) controller.get();
    }

    protected void launch() throws Exception {
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sq.byzjandroid"));
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    protected DWebView web() {
        return activity.findViewById(R.id.dwebview);
    }

    /** Calls a bridge method as the page does, and returns the call's result. */
    protected String call(String method, String argument) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return (String) call.invoke(bridge, method, argument);
    }

    /** What was last evaluated in the page. */
    protected String page() {
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the page was last sent script, for ten seconds at most. */
    protected void awaitPage(String script) throws Exception {
        await(() -> script.equals(page()));
        assertEquals(script, page());
    }

    /** Runs the main looper until done, for ten seconds at most. */
    protected static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
