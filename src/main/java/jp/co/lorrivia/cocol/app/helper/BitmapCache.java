/*
 * Loads a bitmap from a URL, shrinks it to fit the display and keeps it in an in-memory LRU cache
 * keyed by URI, so later calls get the cached copy. The cache is created on the first successful
 * load. A URL, network or decode failure returns null and caches nothing.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public enum BitmapCache {
    INSTANCE;

    private LruCache<Uri, Bitmap> lruCache = null;

    /**
     * The URL fetch and decode run on the calling thread. Only a cache hit skips them.
     */
    public Bitmap load(Uri uri, Display display) {

        Bitmap bitmap = null;

        // キャッシュ確認
        if (lruCache != null) {
            bitmap = lruCache.get(uri);
            if (bitmap != null) {
                // キャッシュ済み
                return bitmap;
            }
        }

        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            return bitmap;
        }
        Object content = null;
        try {
            content = url.getContent();
        } catch (IOException e) {
            return bitmap;
        }
        bitmap = BitmapFactory.decodeStream((InputStream) content);
        try {
            ((InputStream) content).close();
        } catch (IOException e) {
        }
        if (bitmap == null) {
            return bitmap;
        }

        // 画面サイズ取得
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);

        // Bitmapのサイズを画面サイズに合わせてリサイズ
        Log.d("BitmapCache", "before image.getWidth() = " + String.valueOf(bitmap.getWidth()));
        Log.d("BitmapCache", "before image.getHeight() = " + String.valueOf(bitmap.getHeight()));

        // The larger ratio is used so both sides fit. A 2160x1440 image on a 1080x1920 display
        // gives 2.0 and 0.75, so the scale is 2.0 and the result is 1080x720. Images already
        // within the display keep their size.
        float s_x = bitmap.getWidth() / (float) displaymetrics.widthPixels;
        float s_y = bitmap.getHeight() / (float) displaymetrics.heightPixels;

        float scale = Math.max(s_x, s_y);

        if (scale > 1) {
            int new_x = (int) (bitmap.getWidth() / scale);
            int new_y = (int) (bitmap.getHeight() / scale);

            Log.d("BitmapCache", "new_x = " + String.valueOf(new_x));
            Log.d("BitmapCache", "new_y = " + String.valueOf(new_y));

            bitmap = Bitmap.createScaledBitmap(bitmap, new_x, new_y, true);

            Log.d("BitmapCache", "after image.getWidth() = " + String.valueOf(bitmap.getWidth()));
            Log.d("BitmapCache", "after image.getHeight() = " + String.valueOf(bitmap.getHeight()));
        }

        if (lruCache == null) {
            // The limit is in bytes: 20 MB of bitmaps.
            lruCache = new LruCache<Uri, Bitmap>(20971520) {
                @Override
                protected int sizeOf(Uri key, Bitmap value) {
                    // Each entry weighs its pixel byte count, so the limit bounds memory, not the
                    // number of entries.
                    return value.getByteCount();
                }
            };
        }
        // The resized bitmap is stored, so later hits return it sized for the display given on the
        // first load.
        lruCache.put(uri, bitmap);

        return bitmap;
    }
}
