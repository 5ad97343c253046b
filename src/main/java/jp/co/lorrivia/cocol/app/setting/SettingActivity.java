/*
 * Shows the user's six notification settings as checkboxes and sends each change to a REST
 * service. onCreate shows a progress dialog and asks the service for the user's config list. In
 * either callback it hides the dialog and installs PrefsFragment as the whole content; only a list
 * of exactly one config reaches the fragment, as a serialized "config" argument. The fragment
 * binds each checkbox to one boolean field of that config, and every toggle sends all six flags
 * through updateconfig. Screen start and stop, up-navigation, back presses and each toggle are
 * reported to analytics.
 */
package jp.co.lorrivia.cocol.app.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.models.UserConfig;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * SettingActivity has preferences for notifications of comments, messages, etc.
 */
public class SettingActivity extends FragmentActivity {

    /**
     * The fragment is created before the request and captured by both callbacks, so the same
     * instance is shown whether the fetch succeeds or fails.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setBackgroundDrawableResource(R.color.CoCoLBackground);

        CocolService cocolService = RESTManager.INSTANCE.cocolService();

        // The dialog stays up until one of the two callbacks below hides it.
        ProgressDialogHelper.show(this);

        final PrefsFragment pf = new PrefsFragment();

        cocolService.getUserConfig(UserPreference.INSTANCE.getUserID(),
                new Callback<List<UserConfig>>() {

                    @Override
                    public void success(List<UserConfig> configs, Response response) {
                        ProgressDialogHelper.hide(SettingActivity.this);
                        // Any other count, zero or several, leaves the fragment without arguments,
                        // so it shows the checkboxes with no server values and no change
                        // listeners, and toggles are not sent.
                        if (configs.size() == 1) {
                            Log.d("SettingActivity", "Found UserConfig.");
                            UserConfig c = configs.get(0);
                            Bundle b = new Bundle();
                            b.putSerializable("config", c);

                            // Arguments must be set before the fragment is committed below;
                            // setting them after it is added is not allowed.
                            pf.setArguments(b);
                        }
                        // commitAllowingStateLoss lets the replace go through even if the response
                        // arrives after the activity saved its state, where a plain commit would
                        // throw.
                        getFragmentManager().beginTransaction().replace(android.R.id.content, pf)
                                .commitAllowingStateLoss();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // The error is logged only when it carries a non-empty message.
                        if (retrofitError.getMessage() != null
                                && !retrofitError.getMessage().isEmpty()) {
                            Log.e(getClass().toString(), retrofitError.getMessage(), retrofitError);
                        }
                        ProgressDialogHelper.hide(SettingActivity.this);
                        // On failure the fragment is still shown, without arguments, and the alert
                        // is shown over it.
                        getFragmentManager().beginTransaction().replace(android.R.id.content, pf)
                                .commitAllowingStateLoss();
                        AlertDialogHelper.showAlert(SettingActivity.this, getString(R.string.error_dialog_title),
                                getString(R.string.offline_error_simple_message), getString(R.string.ok), false, true, null,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialogHelper.dismiss();
                            }
                        });
                    }
                });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Activity視認開始
        EasyTracker.getInstance(this).activityStart(this);

    }

    protected void onResume() {
        super.onResume();

    }

    protected void onPause() {
        super.onPause();

    }

    protected void onStop() {
        super.onStop();

        // Activity視認終了
        EasyTracker.getInstance(this).activityStop(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button sends a "Setting"/"Cancel" event before moving to the parent activity;
        // returning true marks the item as handled.
        switch (item.getItemId()) {
            // ActionBarのアップナビゲーションボタンを押したらナビゲーションヒエラルキーを上へ
            case android.R.id.home:
                // キャンセルクリックのイベント
                EasyTracker.getInstance(this).send(
                        MapBuilder.createEvent("Setting",
                                "Cancel", null, null)
                                .build());
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {

        // Matching only ACTION_UP counts each back press once, since the DOWN event of the same
        // press also passes through here.
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            EasyTracker.getInstance(this).send(
                    MapBuilder.createEvent("Setting",
                            "Back", null, null)
                            .build());
        }
        // The event always goes on to super, so back navigation still happens after tracking.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Holds the fetched config and mirrors each checkbox into it; each change immediately triggers
     * a server update.
     */
    public static class PrefsFragment extends PreferenceFragment {
        /**
         * Set only when arguments exist. The listeners change it in place, so updateconfig always
         * sends the current values of all six flags, not just the one that changed.
         */
        private UserConfig config;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Preferences are added before the argument check, so the screen is filled even when
            // no config was passed.
            addPreferencesFromResource(R.layout.activity_setting);

            // 設定の取得に失敗した場合は引数がない
            if (getArguments() == null) {
                return;
            }

            config = (UserConfig) getArguments().getSerializable("config");

            // notification_1 through notification_6 map in order to commentNotify, messageNotify,
            // messageTimeoutNotify, commentTimeoutNotify, reactionNotify and reminderNotify; every
            // listener follows the same steps.
            CheckBoxPreference notify1 = (CheckBoxPreference) findPreference("notification_1");

            notify1.setChecked(config.commentNotify);
            notify1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The label is "ON" or "OFF" from the new value; for example, unticking this
                    // box sends CommentNotify / Change / OFF.
                    EasyTracker.getInstance(getActivity()).send(
                            MapBuilder.createEvent("CommentNotify",
                                    "Change", ((Boolean) newValue) ? "ON" : "OFF", null)
                                    .build());
                    // The field is updated before updateconfig, so the request carries the new
                    // value.
                    config.commentNotify = (Boolean) newValue;

                    updateconfig();

                    // Returning true lets the checkbox keep its new state before the server
                    // answers; a later failure shows an alert but reverts neither the box nor the
                    // config field.
                    return true;
                }
            });

            CheckBoxPreference notify2 = (CheckBoxPreference) findPreference("notification_2");

            notify2.setChecked(config.messageNotify);
            notify2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EasyTracker.getInstance(getActivity()).send(
                            MapBuilder.createEvent("MessageNotify",
                                    "Change", ((Boolean) newValue) ? "ON" : "OFF", null)
                                    .build());

                    config.messageNotify = (Boolean) newValue;

                    updateconfig();

                    return true;
                }
            });

            CheckBoxPreference notify3 = (CheckBoxPreference) findPreference("notification_3");
            notify3.setChecked(config.messageTimeoutNotify);
            notify3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EasyTracker.getInstance(getActivity()).send(
                            MapBuilder.createEvent("MessageTimeoutNotify",
                                    "Change", ((Boolean) newValue) ? "ON" : "OFF", null)
                                    .build());

                    config.messageTimeoutNotify = (Boolean) newValue;

                    updateconfig();

                    return true;
                }
            });

            CheckBoxPreference notify4 = (CheckBoxPreference) findPreference("notification_4");
            notify4.setChecked(config.commentTimeoutNotify);
            notify4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EasyTracker.getInstance(getActivity()).send(
                            MapBuilder.createEvent("CommentTimeoutNotify",
                                    "Change", ((Boolean) newValue) ? "ON" : "OFF", null)
                                    .build());

                    config.commentTimeoutNotify = (Boolean) newValue;

                    updateconfig();

                    return true;
                }
            });

            CheckBoxPreference notify5 = (CheckBoxPreference) findPreference("notification_5");
            notify5.setChecked(config.reactionNotify);
            notify5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EasyTracker.getInstance(getActivity()).send(
                            MapBuilder.createEvent("ReactionNotify",
                                    "Change", ((Boolean) newValue) ? "ON" : "OFF", null)
                                    .build());

                    config.reactionNotify = (Boolean) newValue;

                    updateconfig();

                    return true;
                }
            });

            CheckBoxPreference notify6 = (CheckBoxPreference) findPreference("notification_6");
            notify6.setChecked(config.reminderNotify);
            notify6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EasyTracker.getInstance(getActivity()).send(
                            MapBuilder.createEvent("ReminderNotify",
                                    "Change", ((Boolean) newValue) ? "ON" : "OFF", null)
                                    .build());

                    config.reminderNotify = (Boolean) newValue;

                    updateconfig();

                    return true;
                }
            });

        }

        /**
         * Sends the config id and all six flags in one updateUserConfig call, with a progress
         * dialog up until either callback runs; the config returned on success is not used.
         */
        private void updateconfig() {
            CocolService cocolService = RESTManager.INSTANCE.cocolService();

            // The answer may come after the user left and this fragment was detached.
            final Activity activity = getActivity();
            ProgressDialogHelper.show(activity);

            Log.d("SettingActivity", "config=" + config);

            cocolService.updateUserConfig(config._id, config.commentNotify,
                    config.messageNotify, config.messageTimeoutNotify,
                    config.commentTimeoutNotify, config.reactionNotify,
                    config.reminderNotify, new Callback<UserConfig>() {

                        @Override
                        public void success(UserConfig userConfig, Response response) {
                            ProgressDialogHelper.hide(activity);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ProgressDialogHelper.hide(activity);
                            // body stays null when there is no response or its body is not a
                            // TypedByteArray, and the log then reads "failure=null".
                            String body = null;
                            // オフライン時はレスポンスがない
                            if (error.getResponse() != null
                                    && error.getResponse().getBody() instanceof TypedByteArray) {
                                // The bytes are decoded with the platform default charset.
                                body = new String(((TypedByteArray) error.getResponse()
                                        .getBody()).getBytes());
                            }
                            Log.e("SettingActivity", "failure=" + body, error);

                            // Strings come from the captured activity rather than the fragment,
                            // whose getString requires it to still be attached.
                            AlertDialogHelper.showAlert(activity, activity.getString(R.string.error_dialog_title),
                                    activity.getString(R.string.offline_error_simple_message),
                                    activity.getString(R.string.ok), false, true, null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AlertDialogHelper.dismiss();
                                        }
                                    });
                        }
                    });
        }
    }

}
