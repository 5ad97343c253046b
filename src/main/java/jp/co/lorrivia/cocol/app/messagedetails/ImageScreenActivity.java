/*
 * Full-screen viewer that loads a bitmap through BitmapCache on an AsyncTask while a progress
 * spinner shows, then puts the bitmap into the ImageView. A tap closes the screen. onDestroy
 * cancels a load that is still running.
 */
package jp.co.lorrivia.cocol.app.messagedetails;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.helper.BitmapCache;

/**
 * Shows the attached image whose URI comes in the "image" extra, full screen.
 */
public class ImageScreenActivity extends Activity {

    /**
     * Kept as a field so that onDestroy can cancel it.
     */
    private AsyncTask<Uri, Void, Bitmap> loadImageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_screen);

        final ImageView imageView = (ImageView) findViewById(R.id.image_screen);
        final ProgressBar progressView = (ProgressBar) findViewById(R.id.image_screen_progress);
        // A tap anywhere closes the full-screen view.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadImageTask = new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Uri... uris) {
                // Runs off the main thread; the default display is passed to BitmapCache.load
                // along with the URI.
                return BitmapCache.INSTANCE.load(uris[0], getWindowManager().getDefaultDisplay());
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // The spinner is hidden whether or not a bitmap arrived; a null result leaves the
                // image view empty.
                progressView.setVisibility(View.GONE);
                if (result != null) {
                    imageView.setImageBitmap(result);
                }
            }
        };
        // The "image" extra must hold a URI string; it is parsed here and handed to the task as
        // uris[0].
        loadImageTask.execute(Uri.parse(getIntent().getStringExtra("image")));
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Only a RUNNING task needs stopping. A cancelled AsyncTask skips onPostExecute, so no
        // view is touched after the screen is gone.
        if (loadImageTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadImageTask.cancel(true);
        }
        super.onDestroy();
    }
}
