/*
 * Checks a cold start from the launcher: the application class in use, the home page MainActivity
 * loads, an empty stored token, and the runtime permission request that follows.
 */
package com.sq.byzjandroid;

import android.app.Application;
import android.content.Intent;

import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a test class of its own: AndPermission serves one request at a time, and a JVM's first is answered at once. */
public class LauncherTest extends AppTest {

    @Test
    public void launcherStartsTheAppWithTheHomePageAndAsksForPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        launch();
        System.out.println("MainActivity shows " + shadowOf(web()).getLastLoadedUrl());
        assertEquals("https://app.example/mobile/index.html#/", shadowOf(web()).getLastLoadedUrl());
        // A token that was never saved reads back as an empty JSON string, that is two quote
        // characters.
        assertEquals("\"\"", call("getToken", "{}"));

        Intent[] asked = new Intent[1];
        // The permission request starts asynchronously, so the main looper runs until an activity
        // start is recorded; the one-slot array holds it because the lambda cannot assign a local.
        await(() -> (asked[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(BridgeActivity.class.getName(), asked[0].getComponent().getClassName());
        assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                Arrays.asList(asked[0].getStringArrayExtra("KEY_PERMISSIONS")));
    }
}
