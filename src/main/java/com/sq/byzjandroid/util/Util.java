/*
 * Two static bitmap helpers. One downloads and decodes an image from a URL. The other crops a
 * bitmap to a square and encodes it as low-quality JPEG bytes.
 */
package com.sq.byzjandroid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Util {
    /**
     * Opens the connection and decodes on the calling thread. Returns null on any IOException before
     * decoding, or when the response is not a decodable image.
     */
    public static Bitmap getBitmapWithUrl(String path) {
        URL url;
        Bitmap bitmap = null;
        try {
            url = new URL(path);
            URLConnection connection = url.openConnection();
            // The stream is read on the calling thread, so this blocks until the response arrives.
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Crops from the top-left corner to a square of side min(width, height). For a 400x300 bitmap
     * the side is 300, columns 0 to 299 are kept and the right 100 are dropped.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp,
                                        final boolean needRecycle) {

        // RGB_565 has no alpha channel, so transparent pixels lose their transparency.
        Bitmap bmpShow = Bitmap.createBitmap(
                bmp.getHeight() > bmp.getWidth() ? bmp.getWidth() : bmp
                        .getHeight(),
                bmp.getHeight() > bmp.getWidth() ? bmp.getWidth() : bmp
                        .getHeight(), Bitmap.Config.RGB_565);
        Canvas canvasShow = new Canvas(bmpShow);
        final Rect rectShows = new Rect(0, 0, bmp.getHeight()  > bmp.getWidth()  ?  bmp.getWidth() : bmp.getHeight(),
                bmp.getHeight()  > bmp.getWidth()  ?  bmp.getWidth() : bmp.getHeight());
        canvasShow.drawBitmap(
                bmp,
                new Rect(0, 0, bmp.getHeight()  > bmp.getWidth()  ?  bmp.getWidth() : bmp.getHeight(),
                        bmp.getHeight()  > bmp.getWidth()  ?  bmp.getWidth() : bmp.getHeight()), rectShows,
                null);
        // Recycling comes after drawBitmap because the source is still read there. Callers passing
        // true must not use bmp afterwards.
        if (needRecycle) {
            bmp.recycle();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 10 out of 100 gives small output at the cost of heavy artifacts.
        bmpShow.compress(Bitmap.CompressFormat.JPEG, 10, output);
        // Once its bytes are written, the square copy is freed, so only the returned array
        // outlives the call.
        bmpShow.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
