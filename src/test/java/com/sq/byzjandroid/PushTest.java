/*
 * Imitates JPush's broadcasts for a notification and checks how the app answers in the foreground
 * and after a start from the notification. push sends the intent with a title, an alert and a JSON
 * extra, then idles the main looper so that the receiver runs. The expected page script calls
 * onPush under window._dsf with the type and orderId of the extra.
 */
package com.sq.byzjandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.JPushInterface;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    private static final String ON_PUSH = "window._dsf.onPush.apply(null,[\"order\",\"42\"])";

    /** Broadcasts a notification's event as JPush's service does. */
    private static void push(String action, String extra) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "新订单")
                .putExtra(JPushInterface.EXTRA_ALERT, "您有一个新订单")
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
        shadowOf(getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void notificationInTheForegroundAsksToOpenIt() throws Exception {
        launch();
        // An extra that is not JSON opens no dialog.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "not json");
        assertNull(dialog());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first, so the empty count below shows that receiving the push
        // cleared the tray.
        notifications.notify(1, new Notification());
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"order\",\"orderId\":\"42\"}");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("新订单", ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("您有一个新订单", ((TextView) dialog().findViewById(android.R.id.message)).getText());
        // The negative button dismisses the dialog without sending anything to the page.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(page());

        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"order\",\"orderId\":\"42\"}");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPage(ON_PUSH);
    }

    @Test
    public void notificationOpenedInTheBackgroundStartsTheAppForThePage() throws Exception {
        launch();
        close();
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"order\",\"orderId\":\"42\"}");
        // The opened event starts an activity; starting it here stands for the system handling
        // that intent.
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(web()).getWebViewClient().onPageFinished(web(), web().getUrl());
        awaitPage(ON_PUSH);
        // A later page finish must not send onPush again: this marker script has to stay the last
        // one evaluated.
        web().evaluateJavascript("page", null);
        shadowOf(web()).getWebViewClient().onPageFinished(web(), web().getUrl());
        shadowOf(getMainLooper()).idle();
        assertEquals("page", page());
    }
}
