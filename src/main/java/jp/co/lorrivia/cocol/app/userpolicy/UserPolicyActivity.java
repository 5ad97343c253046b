/*
 * Shows the usage-policy text from an asset and, until the user has accepted it, requires
 * scrolling near the end before the OK button accepts. The stored permitted flag selects the mode.
 * If already accepted, the screen gets the policy title, up navigation and no OK button. Otherwise
 * it gets the welcome title, a visible cover and a faded OK button. A touch on the scroll view
 * registers a scroll listener that sets readBottom and brightens the button near the end; the
 * button then returns RESULT_OK and finishes.
 */
package jp.co.lorrivia.cocol.app.userpolicy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;

/**
 * UserPolicy read and okButton to agree.
 */
public class UserPolicyActivity extends Activity {

    /**
     * Set only by the scroll listener and never cleared, so once unlocked, acceptance stays
     * possible; the OK click reads it.
     */
    private boolean readBottom = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_policy);

        if (UserPreference.INSTANCE.isUserPolicyPermitted()) {
            getActionBar().setTitle(R.string.title_activity_user_policy);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
        } else {
            getActionBar().setTitle(R.string.title_activity_welcome);
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowHomeEnabled(false);
        }

        View userPolicyCover = findViewById(R.id.user_policy_cover);
        if (UserPreference.INSTANCE.isUserPolicyPermitted()) {
            userPolicyCover.setVisibility(View.GONE);
        } else {
            userPolicyCover.setVisibility(View.VISIBLE);
        }

        TextView descView = (TextView) findViewById(R.id.user_policy_text);

        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        BufferedReader br = null;
        String str;
        // An IOException is only logged; the view then shows whatever lines were read before it,
        // possibly none.
        try {
            try {
                is = getAssets().open(getString(R.string.lang) + "_user_policy.txt");
                br = new BufferedReader(new InputStreamReader(is));
                while ((str = br.readLine()) != null) {
                    // readLine strips line terminators, so each line gets its "\n" back.
                    sb.append(str + "\n");
                }
            } finally {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        } catch (IOException e) {
            Log.e("UserPolicyActivity", "user_policy read error", e);
        }
        descView.setText(sb.toString());

        final Button okButton = (Button) findViewById(R.id.user_policy_ok);

        if (UserPreference.INSTANCE.isUserPolicyPermitted()) {
            okButton.setVisibility(View.GONE);
        } else {
            // The faded button still takes clicks; until readBottom is set, a click shows a toast
            // instead of accepting.
            okButton.setAlpha(0.16f);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (readBottom) {
                        EasyTracker easyTracker = EasyTracker.getInstance(UserPolicyActivity.this);
                        easyTracker.send(MapBuilder
                                .createEvent("UserPolicy",
                                        "Accept", null, null)
                                .build());
                        UserPolicyActivity.this.setResult(RESULT_OK);
                        UserPolicyActivity.this.finish();
                    } else {
                        Toast.makeText(UserPolicyActivity.this,
                                getString(R.string.read_agreement), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        final ScrollView scrollView = (ScrollView) findViewById(R.id.user_policy_text_scroll);
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {

                // 末尾付近までスクロールしたら同意を可能にする
                View view = scrollView.getChildAt(0);

                // For example, content 3000 px tall in an 800 px viewport gives h = 2800, so
                // acceptance unlocks once scrollY reaches 2000, 200 px before the true end.
                int h = view.getHeight() - 200;
                int y = scrollView.getScrollY() + scrollView.getHeight();

                if (h <= y) {
                    Log.w("onScrollChanged", "Bottom!=" + (y));
                    okButton.setAlpha(1.0f);
                    readBottom = true;
                }

            }
        };

        // The scroll listener is attached on the first touch; if the stored observer is no longer
        // alive, a fresh one is fetched, since adding to a dead observer throws.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = scrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer = scrollView.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Text that fits, or nearly, has no scroll to wait for: a touch checks at once.
                onScrollChangedListener.onScrollChanged();
                // Returning false leaves the touch to the ScrollView, so scrolling still works.
                return false;
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Activity視認開始
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Activity視認終了
        EasyTracker.getInstance(this).activityStop(this);
    }
}
