/*
 * Lets the user write a comment that replies to a parent message and posts it to the server with
 * an avatar URL, name, text, location and device info. The shared `param` holds the avatar URL and
 * name. It is restored from saved state or filled from `UserPreference`, and `canPost`, recomputed
 * on every text change and avatar pick, enables the post menu item through `invalidateOptionsMenu`
 * and `onPrepareOptionsMenu`. Location updates arrive only between `onResume` and `onPause`. The
 * activity is itself the callback of the post request: `success` opens message details and
 * `failure` shows an error.
 */
package jp.co.lorrivia.cocol.app.writecomment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.SocketTimeoutException;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.DeviceManager;
import jp.co.lorrivia.cocol.app.helper.KeyboardHideHelper;
import jp.co.lorrivia.cocol.app.helper.LocationManager;
import jp.co.lorrivia.cocol.app.helper.PostedAfterHelper;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.messagedetails.MessageDetailsActivity;
import jp.co.lorrivia.cocol.app.models.SecondaryMessage;
import jp.co.lorrivia.cocol.app.writemessage.MessageParam;
import jp.co.lorrivia.cocol.app.writemessage.SelectAvatarActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements all three interfaces so that the activity itself is the location observer, the
 * Retrofit callback for the comment request, and the text watcher for both input fields.
 */
public class WriteCommentActivity extends Activity implements LocationManager.Observer, Callback<SecondaryMessage>, TextWatcher {

    // Request Code
    private static final int SELECT_AVATAR_REQUEST_CODE = 1;

    private EditText userNameView;
    private EditText commentView;
    private ImageView avatarView;

    /**
     * Seeded in `initViews` from the last known fix and replaced on each observer update; if it is
     * still null when posting, the default coordinates are sent instead.
     */
    private Location location;
    /**
     * Assigned in `onCreateOptionsMenu` and read in `onPrepareOptionsMenu`, which relies on the
     * menu having been inflated first.
     */
    private MenuItem menuItemPost;
    /**
     * Carries the chosen avatar URL and user name; it is saved under "MessageParam", restored in
     * `onCreate` and handed to `SelectAvatarActivity`.
     */
    private MessageParam param;

    /**
     * Read from the launching intent's "parent_message_id" extra and sent as the parent of the new
     * comment.
     */
    private String parentMessageId;

    private KeyboardHideHelper keyboardHideHelper;

    /**
     * True only when an avatar URL is set and the name and comment together are non-empty; for
     * example, avatar set, name "" and comment "hi" give a length of 2, so it is true.
     */
    private boolean canPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the soft keyboard to be shown when this window appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        setContentView(R.layout.activity_write_comment);


        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the saved `param` is reused; on a fresh start it is filled from
        // preferences so the last-used avatar and name carry over.
        if (savedInstanceState != null) {
            param = savedInstanceState.getParcelable("MessageParam");
        } else {
            param = new MessageParam();
            final String url = UserPreference.INSTANCE.getAvatarUrl();
            param.setAvatarURL(url);
            param.setUserName(UserPreference.INSTANCE.getUserName());
        }

        // Must run after `param` is set, because it reads the avatar URL, and before the focus
        // check below, because it assigns `userNameView`.
        initViews();

        keyboardHideHelper = new KeyboardHideHelper(this);

        keyboardHideHelper.setupUI(this.findViewById(R.id.parent));

        //ユーザ名が入力済みの場合にカーソルをコメントへ
        if(userNameView.getText() == null || userNameView.getText().length() == 0)
            userNameView.requestFocus();
        else
            commentView.requestFocus();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for updates only while in the foreground; the last received value stays in
        // `location` after detaching.
        LocationManager.INSTANCE.attach(this);
    }

    @Override
    protected void onPause() {
        LocationManager.INSTANCE.detach(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.write_comment, menu);
        // Kept so that enablement can be toggled later without searching the menu again.
        menuItemPost = menu.findItem(R.id.action_do_comment);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each `invalidateOptionsMenu` call, so the post item follows the latest
        // `canPost`.
        menuItemPost.setEnabled(canPost);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation is recorded as a cancel before returning to the parent screen.
                EasyTracker.getInstance(this).send(MapBuilder.createEvent("WriteComment", "Cancel", null, null).build());
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_do_comment:
                // Until a post has succeeded (the flag is set only in `success`), the user must
                // accept the location agreement dialog: yes dismisses it and posts, no only
                // dismisses it.
                if(UserPreference.INSTANCE.isPostedMessageOrComment())
                    onPostComment();
                else{
                    DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onPostComment();
                        }
                    };

                    DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    AlertDialogHelper.showAlert(this, getString(R.string.location_agreement_title), getString(R.string.location_agreement_message), null, yesListener, noListener);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Action Listener
    //==========================


    public void onSelectAvatar(View view) {
        // The current `param` goes to the picker, and its result comes back to `onActivityResult`
        // under `SELECT_AVATAR_REQUEST_CODE`.
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("Avatar", "Show", null, null).build());
        Intent avatarIntent = new Intent(WriteCommentActivity.this,
                SelectAvatarActivity.class);
        avatarIntent.putExtra("MessageParam", param);
        this.startActivityForResult(avatarIntent,
                SELECT_AVATAR_REQUEST_CODE);
    }

    // 投稿ボタンを押したとき
    public void onPostComment() {
        // 二重ポストをしないように
        if (ProgressDialogHelper.isHidden(this)) {
            // The progress dialog is shown before the request and hidden only in `success` or
            // `failure`, so repeated taps while a request is in flight do nothing.
            String userName = userNameView.getText().toString();
            String message = commentView.getText().toString();

            // Builds the analytics label; for example, name "Taro" with an empty comment gives
            // "name=yes&message=no", and the event value is the comment length, here 0.
            StringBuilder label = new StringBuilder("");
            if (userName.length() > 0) {
                label.append("name=yes");
            } else {
                label.append("name=no");
            }
            label.append("&");
            if (message.length() > 0) {
                label.append("message=yes");
            } else {
                label.append("message=no");
            }

            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Comment", "Post", label.toString(), (long) message.length()).build());

            ProgressDialogHelper.show(this);
            CocolService service = RESTManager.INSTANCE.cocolService();
            // Default coordinates are used unless a fix is available, in which case they are
            // overwritten below.
            double lat = LocationManager.INSTANCE.getDefaultLatLng().latitude;
            double lon = LocationManager.INSTANCE.getDefaultLatLng().longitude;
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }
            // The response comes back to `success` or `failure` on this activity. The name and
            // avatar are stored in preferences as soon as the request is issued, whatever its
            // outcome.
            service.createSecondaryMessages(UserPreference.INSTANCE.getUserID(), param.getAvatarURL(), userName, parentMessageId, lat, lon, message, DeviceManager.INSTANCE.getDeviceInfo(), this);
            UserPreference.INSTANCE.setUserName(userName);
            UserPreference.INSTANCE.setAvatarUrl(param.getAvatarURL());
        }
    }

    // Activity Result

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            case SELECT_AVATAR_REQUEST_CODE:
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {

                    // A missing "avatarid" extra yields 0.
                    int avatarId = data.getIntExtra("avatarid", 0);

                    EasyTracker.getInstance(this).send(MapBuilder.createEvent("Avatar", "SelectedUnlock", String.valueOf(avatarId), null).build());

                    // The URL is set before `updateOptionsMenu` below, so `canPost` takes the new
                    // avatar into account.
                    param.setAvatarURL(AvatarManager.INSTANCE.urlStringWithAvatarID(avatarId));

                    // The bitmap arrives asynchronously; only then are the placeholder and pen
                    // hidden and the pen animation started.
                    AvatarManager.INSTANCE.getAvatarFromID(avatarId, new AvatarManager.AvatarManagerCallback() {

                        @Override
                        public void success(Bitmap image) {
                            avatarView.setImageBitmap(image);

                            ImageView imageViewEmptyAvatar = (ImageView) findViewById(R.id.imageViewEmptyAvatar);
                            imageViewEmptyAvatar.setVisibility(View.INVISIBLE);
                            ImageView imageViewPen = (ImageView) findViewById(R.id.imageViewPen);
                            imageViewPen.setVisibility(View.INVISIBLE);

                            // Add fade out animation
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f) ;
                            fadeOut.setInterpolator(new AccelerateInterpolator(1.0F));
                            // The pen stays for 2000 ms, then fades from opaque to transparent
                            // over 500 ms, speeding up as it goes.
                            fadeOut.setStartOffset(2000);
                            fadeOut.setDuration(500);
                            imageViewPen.startAnimation(fadeOut);
                        }
                    });

                    // Set button for changing avatar
                    Button avatarButton = (Button) findViewById(R.id.button);
                    // Clears the "select avatar" prompt now that an avatar exists, matching what
                    // `initViews` does when a URL is already set.
                    avatarButton.setText("");

                    // Recomputes `canPost` and then rebuilds the menu, so the post item can become
                    // enabled right after an avatar is picked.
                    updateOptionsMenu();
                    invalidateOptionsMenu();
                } else{
                    // On any non-OK result only the event is logged; `param` keeps its previous
                    // avatar.
                    EasyTracker.getInstance(this).send(MapBuilder.createEvent("Avatar", "CencelledToSelect", null, null).build());
                }
            // The avatar case falls through to here, and this only breaks, so it has no extra
            // effect.
            default:
                break;
        }
    }

    // LocationManager Observer
    // ===================

    @Override
    public void updateLocation(Location location) {
        // Kept for the next post; every update also asks `LocationManager` to send the user
        // location to the server.
        this.location = location;
        LocationManager.INSTANCE.updateUserLocationForServer();
        Log.d("WriteCommentActivity", "updateLocation=" + location);
    }

    // Services
    //==========================

    @Override
    public void success(SecondaryMessage comment, Response response) {
        // The progress dialog must be hidden here to re-enable posting through the `isHidden`
        // check.
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("Comment", "Posted", null, null).build());
        ProgressDialogHelper.hide(this);
        Toast.makeText(WriteCommentActivity.this, R.string.posted_comment, Toast.LENGTH_LONG).show();

        // メッセージ詳細画面へ
        Intent intent = new Intent(this, MessageDetailsActivity.class);
        // With CLEAR_TOP, an existing `MessageDetailsActivity` in the task has the activities
        // above it cleared instead of gaining another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // This is the only place the flag is set, so the location agreement dialog stops appearing
        // only after a successful post.
        UserPreference.INSTANCE.setPostedMessageOrComment(true);
        PostedAfterHelper.JumpPage(this);
    }

    @Override
    public void failure(RetrofitError error) {
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("Comment", "FailedToPost", null, null).build());
        ProgressDialogHelper.hide(this);

        // Network timeouts show a toast, other network errors show a modal alert, and non-network
        // errors (such as HTTP errors) show a server-error toast.
        if (error.isNetworkError()) {
            // show timeout error
            if (error.getCause() instanceof SocketTimeoutException) {
                Toast.makeText(WriteCommentActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
            } else {
                AlertDialogHelper.showAlert(this, getString(R.string.error_dialog_title), getString(R.string.offline_error_simple_message),
                    getString(R.string.ok), false, true, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        AlertDialogHelper.dismiss();
                        }
                    }
                );
            }
        } else {
            // show server error
            Toast.makeText(WriteCommentActivity.this, getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();
        }
        // The error is logged only when it has a non-empty message.
        if (error.getMessage() != null && !error.getMessage().isEmpty()) Log.e(getClass().toString(), error.getMessage());
    }

    /* Private Methods */

    private void initViews() {
        // The launching intent must carry extras, since `bundle` is read without a null check when
        // taking the parent id.
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();

        Button avatarButton = (Button) findViewById(R.id.button);

        // The button shows the select prompt only while no avatar URL is known.
        if( param.getAvatarURL() == null){
            avatarButton.setText(R.string.select_avatar);
        }
        else {
            avatarButton.setText("");
        }

        parentMessageId = bundle.getString("parent_message_id");
        initAvatarView();

        userNameView = (EditText) findViewById(R.id.comment_user_name);
        // The name field's initial text comes from preferences, not from `param`.
        userNameView.setText(UserPreference.INSTANCE.getUserName());
        commentView = (EditText) findViewById(R.id.comment_message);

        // The listeners are attached after the initial `setText`, so that fill does not trigger
        // `onTextChanged`; `updateOptionsMenu` is called explicitly below instead.
        userNameView.addTextChangedListener(this);
        commentView.addTextChangedListener(this);

        // The menu may not be inflated yet; this only stores `canPost`, which
        // `onPrepareOptionsMenu` reads later.
        updateOptionsMenu();

        // Seeds `location` with the last known fix, so a post made before any update can still
        // send real coordinates.
        location = LocationManager.INSTANCE.getLastLocation();
    }

    // Avatar
    private void initAvatarView() {
        avatarView = (ImageView) findViewById(R.id.comment_user_image);
        // With a URL, the avatar is loaded asynchronously and then shown with the same pen fade as
        // after a pick; without one, the empty placeholder is shown and the pen is hidden.
        if (param.getAvatarURL() != null) {

            AvatarManager.INSTANCE.getAvatarFromURL(Uri.parse(param.getAvatarURL()), new AvatarManager.AvatarManagerCallback(){

                @Override
                public void success(Bitmap bitmap) {
                    avatarView.setImageBitmap(bitmap);
                    ImageView imageViewEmptyAvatar = (ImageView) findViewById(R.id.imageViewEmptyAvatar);
                    imageViewEmptyAvatar.setVisibility(View.INVISIBLE);
                    ImageView imageViewPen = (ImageView) findViewById(R.id.imageViewPen);
                    imageViewPen.setVisibility(View.INVISIBLE);

                    // Add fade out animation
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f) ;
                    fadeOut.setInterpolator(new AccelerateInterpolator(1.0F));
                    fadeOut.setStartOffset(2000);
                    fadeOut.setDuration(500);
                    imageViewPen.startAnimation(fadeOut);
                }
            });
        } else {
            ImageView imageViewEmptyAvatar = (ImageView) findViewById(R.id.imageViewEmptyAvatar);
            imageViewEmptyAvatar.setVisibility(View.VISIBLE);
            ImageView imageViewPen = (ImageView) findViewById(R.id.imageViewPen);
            imageViewPen.setVisibility(View.INVISIBLE);
        }
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Every edit in either field recomputes `canPost` and refreshes the menu immediately.
        updateOptionsMenu();
        invalidateOptionsMenu();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    // Private Methods

    private void updateOptionsMenu() {
        int length;

        // Only whether the sum is positive matters, so text in either field alone is enough.
        length =  userNameView.getText().length();
        length += commentView.getText().length();

        String avatarURL = param.getAvatarURL();
        canPost = avatarURL != null && length > 0;
    }

    // State Save

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current field contents are copied into `param`, because `param` is what `onCreate`
        // restores.
        param.setUserName(userNameView.getText().toString());
        param.setMessage(commentView.getText().toString());

        outState.putParcelable("MessageParam", param);
    }


    /*
     * Back Button Tracking
     */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Logs the back press only on key release, so one press is counted once; the event is
        // still passed on so normal back handling proceeds.
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("WriteComment", "Back", null, null).build());
        }
        return super.dispatchKeyEvent(event);
    }
}
