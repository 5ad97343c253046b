/*
 * Screen with one button that does three things in order: it logs an analytics event, reports a
 * "google" review to the server, and opens the store page for Constant.PLAY_STORE_ID. It then
 * marks the user as having reviewed and closes. onStart and onStop report the screen's visible
 * span to EasyTracker, and the up arrow and the Back key each log their own event.
 */
package jp.co.lorrivia.cocol.app.review;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import jp.co.lorrivia.cocol.app.Constant;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.RESTManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks for a store review. The review button does what ReviewAndIntroductionDialog's does, then
 * the screen closes.
 */
public class ReviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.review_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getInstance(ReviewActivity.this).send(MapBuilder.createEvent("Review", "Transition", null, null).build());

                // The request runs in the background, and its callbacks only log, so the outcome
                // changes nothing on screen.
                RESTManager.INSTANCE.cocolService().review(UserPreference.INSTANCE.getUserID(), "google", new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        Log.d("ReviewActivity", "success");
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e("ReviewActivity", "failure", retrofitError);
                    }
                });

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constant.PLAY_STORE_ID)));
                // Recorded at once, without waiting for the server reply or for the user to
                // actually write a review.
                UserPreference.INSTANCE.setReviewed(true);
                finish();
            }
        });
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Review", "Cancel", null, null).build());
            finish();
            // Returning true stops the default up handling after finish.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_UP logs, so each press counts once; super still handles Back as usual.
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Review", "Back", null, null).build());
        }
        return super.dispatchKeyEvent(event);
    }
}
