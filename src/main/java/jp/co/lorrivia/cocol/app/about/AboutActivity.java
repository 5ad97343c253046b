/*
 * Screen whose onCreate fills one text line and wires two buttons; each button logs an analytics
 * event and then opens the notice screen or the user-policy screen. onStart and onStop report to
 * EasyTracker the span in which the screen is visible. The up arrow and the Back key each log
 * their own event, and the up arrow also closes the screen itself.
 */
package jp.co.lorrivia.cocol.app.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import jp.co.lorrivia.cocol.app.BuildConfig;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.notice.NoticeActivity;
import jp.co.lorrivia.cocol.app.userpolicy.UserPolicyActivity;

/**
 * Shows the app's name and version, and opens the notices and the terms of use.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Shows the up arrow; a press on it arrives in onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView version = (TextView) findViewById(R.id.about_version);
        // The line is the app_name string, one space, then VERSION_NAME as built, e.g. "<name>
        // 1.0".
        version.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);

        findViewById(R.id.about_notice_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before the next screen is started, so the tap is counted
                // whatever the start then does.
                EasyTracker.getInstance(AboutActivity.this).send(MapBuilder.createEvent("Notice", "Show", null, null).build());
                startActivity(new Intent(AboutActivity.this, NoticeActivity.class));
            }
        });
        findViewById(R.id.about_user_policy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getInstance(AboutActivity.this).send(MapBuilder.createEvent("UserPolicy", "Show", null, null).build());
                startActivity(new Intent(AboutActivity.this, UserPolicyActivity.class));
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
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("About", "Cancel", null, null).build());
            // Returning true stops the default handling of the up arrow, since finish has already
            // closed the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_UP is counted, so one press logs one event; the key still goes on to super,
        // which does the usual Back handling.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("About", "Back", null, null).build());
        }
        return super.dispatchKeyEvent(event);
    }
}
