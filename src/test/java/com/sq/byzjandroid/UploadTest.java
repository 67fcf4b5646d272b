/*
 * Covers the image upload bridge call and the bitmap download helper against a local UploadServer.
 * upload points EasyHttp at the server and makes the page's call. It skips other started
 * activities until the system content picker appears, then answers the picker with a file Uri of
 * the test image. The first test checks, in turn, a stored upload, a server error and an
 * unreachable server.
 */
package com.sq.byzjandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sq.byzjandroid.util.Util;
import com.zhouyou.http.EasyHttp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

import backend.UploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /** An 80x60 PNG in the folder. */
    static File image(File folder) throws Exception {
        File file = new File(folder, "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The page asks for an upload, and the picker answers with the image. */
    private void upload(File image, String baseUrl) throws Exception {
        EasyHttp.getInstance().setBaseUrl(baseUrl);
        call("uploadImage", "{\"_dscbstub\":\"uploaded\"}");
        Intent picker;
        // Other activities may have been started earlier, such as the permission request at
        // launch, so intents are drained until the picker's.
        do {
            picker = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_GET_CONTENT.equals(picker.getAction()));
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void pickedImageIsScaledAndUploaded() throws Exception {
        File image = image(temporary.newFolder());
        File stored = temporary.newFolder();
        UploadServer server = new UploadServer(stored);
        launch();
        upload(image, server.url());
        await(() -> page() != null);
        File[] files = stored.listFiles();
        assertEquals("window.uploaded({\"success\":true,\"info\":\"" + files[0].getName() + "\"})", page());
        Bitmap scaled = BitmapFactory.decodeFile(files[0].getPath());
        // The 80x60 source is stored at 400 by 400, so the app scales it to that fixed size before
        // uploading.
        assertEquals(400, scaled.getWidth());
        assertEquals(400, scaled.getHeight());
        server.stop();

        // A folder that does not exist makes the server's write fail, so it answers code 500 with
        // its message.
        server = new UploadServer(new File(stored, "missing"));
        upload(image, server.url());
        awaitPage("window.uploaded({\"success\":false,\"info\":\"the file could not be stored\"})");
        server.stop();

        // The server is stopped now, so the same URL refuses connections.
        upload(image, server.url());
        await(() -> page().contains("Cannot reach the server"));
        assertTrue(page().startsWith("window.uploaded({\"success\":false,\"info\":\"Cannot reach the server: "));
    }

    @Test
    public void bitmapAtAUrlOrNull() throws Exception {
        UploadServer server = new UploadServer(image(temporary.newFolder()).getParentFile());
        assertEquals(80, Util.getBitmapWithUrl(server.url() + "/share.png").getWidth());
        server.stop();
        // Once the server is stopped, the helper returns null instead of throwing.
        assertNull(Util.getBitmapWithUrl(server.url() + "/share.png"));
    }
}
