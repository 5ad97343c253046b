/*
 * Screen with one button that does three things: it logs an analytics event, opens the system
 * share chooser with a text and a store link, and reports the introduction to the server. After
 * that it marks the user as having introduced the app and closes. onStart and onStop report the
 * screen's visible span to EasyTracker, and the up arrow and the Back key each log their own
 * event.
 */
package jp.co.lorrivia.cocol.app.introduction;

import android.app.Activity;
import android.content.Intent;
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
 * Lets the user introduce the app to friends through a share, and records the introduction.
 */
public class IntroductionActivity extends Activity {

    /**
     * The same value is sent as the analytics label and as the server's introduction type, so the
     * two records match.
     */
    private static final String INTRODUCTION_TYPE = "share";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.introduce_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getInstance(IntroductionActivity.this).send(MapBuilder.createEvent("Introduction", "Share", INTRODUCTION_TYPE, null).build());

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The text is the introduction_text string, a space, then the Play Store URL for
                // Constant.PLAY_STORE_ID.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.introduction_text)
                        + " https://play.google.com/store/apps/details?id=" + Constant.PLAY_STORE_ID);
                // The chooser lets the user pick any app that accepts plain text; it stays shown
                // after this screen finishes.
                startActivity(Intent.createChooser(share, getString(R.string.introduction_title)));

                // The request runs in the background, and both callbacks only log, so a failure is
                // neither retried nor shown to the user.
                RESTManager.INSTANCE.cocolService().introduction(UserPreference.INSTANCE.getUserID(), INTRODUCTION_TYPE, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        Log.d("IntroductionActivity", "success");
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e("IntroductionActivity", "failure", retrofitError);
                    }
                });
                // Set right away, before any server reply arrives, so it holds even when the
                // request fails.
                UserPreference.INSTANCE.setIntroduced(true);
                // Closing here returns to the calling screen once the chooser is dismissed.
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
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Introduction", "Cancel", null, null).build());
            finish();
            // Returning true stops the default up handling, since finish has already closed the
            // screen.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Counts only ACTION_UP, one event per press; super then does the normal Back handling.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Introduction", "Back", null, null).build());
        }
        return super.dispatchKeyEvent(event);
    }
}
