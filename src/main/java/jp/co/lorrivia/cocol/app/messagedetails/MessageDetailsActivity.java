/*
 * Displays one message from the launching intent's extras (text, author, avatar, lifetime, comment
 * count, attached image, map marker) above a list of its comments, and lets the user post a new
 * comment. initViews builds the header, the form and the map once from those extras. onResume then
 * fetches the comment list and the fresh message over REST and repeats both every 20 seconds until
 * onPause stops the timer. Posting runs from the comment button through onPostComment to
 * createSecondaryMessages, whose reply returns to this activity's success and failure methods. The
 * draft name, text and avatar, along with the editing flag, survive recreation through
 * onSaveInstanceState and onCreate.
 */
package jp.co.lorrivia.cocol.app.messagedetails;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.AnimatingRelativeLayout;
import jp.co.lorrivia.cocol.app.helper.AnimationProgressHelper;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import jp.co.lorrivia.cocol.app.helper.AvatarViewBinder;
import jp.co.lorrivia.cocol.app.helper.BitmapCache;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.DeviceManager;
import jp.co.lorrivia.cocol.app.helper.KeyboardHideHelper;
import jp.co.lorrivia.cocol.app.helper.LocationManager;
import jp.co.lorrivia.cocol.app.helper.LongClickHelper;
import jp.co.lorrivia.cocol.app.helper.MapMarkerHelper;
import jp.co.lorrivia.cocol.app.helper.PostedAfterHelper;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.home.HomeActivity;
import jp.co.lorrivia.cocol.app.models.PrimaryMessage;
import jp.co.lorrivia.cocol.app.models.RESTPrimaryMessages;
import jp.co.lorrivia.cocol.app.models.SecondaryMessage;
import jp.co.lorrivia.cocol.app.writecomment.WriteCommentActivity;
import jp.co.lorrivia.cocol.app.writemessage.MessageParam;
import jp.co.lorrivia.cocol.app.writemessage.SelectAvatarActivity;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as four kinds of callback at once. AvatarManager delivers the header avatar to
 * success(Bitmap), and LocationManager pushes fixes to updateLocation while attached. The comment
 * post reports to success(SecondaryMessage, Response) and failure(RetrofitError), and both edit
 * fields report text changes so the post button follows them.
 */
public class MessageDetailsActivity extends FragmentActivity implements AvatarManager.AvatarManagerCallback, LocationManager.Observer, retrofit.Callback<SecondaryMessage>, TextWatcher {

    /**
     * Bundle key for the editing flag, written in onSaveInstanceState next to the "MessageParam"
     * key and read back in onCreate.
     */
    private static final String EDITING_KEY = "Editing";
    private TextView messageView;
    private ImageView attachImageView, lifetimeProgressView;
    private ProgressBar attachImageProgressView;
    private TextView lifetimeTextView;
    private TextView commentCountView;
    private ListView commentsListView;
    private SimpleAdapter commentListAdapter;
    /**
     * Taken from the "message_id" extra in initViews. Every REST call, the periodic refresh and
     * the write-comment intent use it.
     */
    private String parentMessageId;
    private String parentUserId;
    private CustomScrollListener scrollListener;
    private GoogleMap googleMap;
    private AnimatingRelativeLayout commentView;
    private AnimatingRelativeLayout bottomView;
    private ImageButton commentButton;
    private EditText userNameEditTextView;
    private EditText commentEditTextView;
    /**
     * Last fix pushed by LocationManager. It stays null until the first updateLocation, and until
     * then onPostComment falls back to the default coordinates.
     */
    private Location location;
    /**
     * True while the comment panel is open. The write button sets it and a successful post clears
     * it. It is saved with the instance state so the panel reopens after recreation.
     */
    private boolean editing;
    private KeyboardHideHelper keyboardHideHelper;
    /**
     * Creation date of the newest comment seen so far. Each refresh compares the newest fetched
     * comment against it to decide whether to announce a new comment.
     */
    private Date lastCommentedAt;
    /**
     * Drives the 20-second refresh. It is created in onResume, then cleared and set to null in
     * onPause, so it exists only while the activity is resumed.
     */
    private Handler commentListUpdateHandler;
    /**
     * Delays the focus choice by 200 ms after the comment panel opens.
     */
    private Handler mFocusHandler = new Handler();

    private ImageView userAvatarView;
    private ImageView avatarView;
    /**
     * Draft of the comment being written: avatar URL, user name and text. A fresh start seeds it
     * from UserPreference, and recreation restores it from saved state. It is also handed to
     * SelectAvatarActivity.
     */
    private MessageParam param;

    /**
     * Request code matched in onActivityResult for the avatar picker.
     */
    private final static int SELECT_AVATAR_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_details);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation, the saved draft and editing flag take priority over the stored
        // preferences. On a fresh start, the draft takes the stored avatar URL and user name.
        if (savedInstanceState != null) {
            param = savedInstanceState.getParcelable("MessageParam");
            editing = savedInstanceState.getBoolean(EDITING_KEY);
        } else {
            param =  new MessageParam();
            String uriString = UserPreference.INSTANCE.getAvatarUrl();
            param.setAvatarURL(uriString);
            param.setUserName(UserPreference.INSTANCE.getUserName());
        }
        // initViews reads param and editing, so both must be set before it runs.
        initViews();
    }

    /**
     * Set false on every resume. The first comment load after that shows the progress dialog and
     * jumps to the newest comment, while later loads keep the scroll position instead.
     */
    private boolean loaded = false;

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here makes each return to this screen, for instance from WriteCommentActivity,
        // behave like a first load.
        loaded = false;
        // Receives location pushes only while resumed; onPause detaches.
        LocationManager.INSTANCE.attach(this);

        loadComments(parentMessageId);
        reloadPrimaryMessage(parentMessageId);

        commentListUpdateHandler = new Handler();
        // Self-rescheduling refresh: each run reloads the comments and the message, then posts
        // itself again 20000 ms later. The adapter stays null until the first comment load
        // succeeds. If it is still null when a run fires, the runnable does not repost, and the
        // loop stays stopped until the next onResume.
        commentListUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (commentListAdapter != null) {
                    loadComments(parentMessageId);
                    reloadPrimaryMessage(parentMessageId);
                    commentListUpdateHandler.postDelayed(this, 20000);
                }
            }
        }, 20000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard through messageView's window token before leaving.
        hideKeyboard(messageView);
        LocationManager.INSTANCE.detach(this);
        // Drops the pending refresh runnable so no reload fires while paused; onResume builds a
        // new handler.
        commentListUpdateHandler.removeCallbacksAndMessages(null);
        commentListUpdateHandler = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the attached image load if it is still running, with interruption allowed. A
        // cancelled AsyncTask calls onCancelled instead of onPostExecute, so the image views are
        // not touched afterwards.
        if (loadAttachImageTask != null && loadAttachImageTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadAttachImageTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Logs a cancel event, then navigates up to the parent activity declared for this
            // activity.
            case android.R.id.home:
                EasyTracker.getInstance(this).send(MapBuilder.createEvent("MessageDetail", "Cancel", null, null).build());
                NavUtils.navigateUpFromSameTask(this);
                return true;
            // Menu path to WriteCommentActivity, passing only the parent message id. The analytics
            // label is built from this activity's own launch extras.
            case R.id.action_comment:
			    Intent i = getIntent();
			    Bundle b = i.getExtras();
                String gaLabel = PrimaryMessage.gaLabelBuilder(PrimaryMessage.buildHashDataFromBundle(b));
    	        EasyTracker.getInstance(this).send(MapBuilder.createEvent("Comment", "New", gaLabel, null).build());

                Intent intent = new Intent(this, WriteCommentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("parent_message_id", parentMessageId);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void success(Bitmap bitmap) {
        userAvatarView.setImageBitmap(bitmap);
    }

    /**
     * Builds the whole screen from the launch extras: a separately inflated header attached to the
     * comment list, the post and write buttons, the lifetime bar, the attached image, the map and
     * the comment form. The extras must carry message_id, remaining_time_rate and the coordinates,
     * and the header fields read the rest.
     */
    private void initViews() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        parentMessageId = bundle.getString("message_id");
        parentUserId = bundle.getString("user_id");

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent and later attached as the list header at addHeaderView. For that
        // reason the header fields below are looked up in it, not in the activity layout.
        View header = inflater.inflate(R.layout.activity_message_details_header, null);

        commentButton = (ImageButton) findViewById(R.id.id_comment_button);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who has posted before goes straight to posting. Anyone else sees the
                // location agreement dialog first, and only its yes button posts. The flag is set
                // in the post success handler.
                if(UserPreference.INSTANCE.isPostedMessageOrComment()){
                    onPostComment();
                }else{
                    DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onPostComment();
                        }
                    };
                    DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    AlertDialogHelper.showAlert(MessageDetailsActivity.this, getString(R.string.location_agreement_title), getString(R.string.location_agreement_message), null, yes, no);
                }
            }
        });

        bottomView = (AnimatingRelativeLayout) findViewById(R.id.bottomView);
        commentView = (AnimatingRelativeLayout) findViewById(R.id.commentView);

        ImageButton cocolButton = (ImageButton) findViewById(R.id.write_comment_button);
        cocolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
			    Intent i = MessageDetailsActivity.this.getIntent();
			    Bundle b = i.getExtras();
                String gaLabel = PrimaryMessage.gaLabelBuilder(PrimaryMessage.buildHashDataFromBundle(b));
    	        EasyTracker.getInstance(MessageDetailsActivity.this).send(MapBuilder.createEvent("Comment", "New", gaLabel, null).build());

                // Opens the comment panel with animation and hides the bottom bar.
                editing = true;
                commentView.show();
                bottomView.hide(true);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) commentsListView.getLayoutParams();
                // Reserves 114 dp below the list while the panel is open, converted to pixels by
                // display density; at density 2.0 that is 228 px. The post success handler sets it
                // back to 0.
                lp.bottomMargin = (int) (114 * getResources().getDisplayMetrics().density);
                commentsListView.setLayoutParams(lp);
                commentView.requestFocus();
                userNameEditTextView.clearFocus();
                commentView.clearFocus();
                // After 200 ms, focuses the name field when it is empty, and the comment panel
                // otherwise.
                mFocusHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        userNameEditTextView.clearFocus();
                        commentView.clearFocus();
                        if (userNameEditTextView.getText() == null || userNameEditTextView.getText().length() == 0) {
                            userNameEditTextView.requestFocus();
                            userNameEditTextView.clearFocus();
                            userNameEditTextView.requestFocus();
                        } else {
                            commentView.requestFocus();
                            commentView.clearFocus();
                            commentView.requestFocus();
                        }
                    }
                }, 200);
            }
        });

        Button avatarButton = (Button) findViewById(R.id.button);
 
        // The avatar button shows the select prompt only while no avatar is chosen.
        // onActivityResult clears the prompt after a pick.
        if (param.getAvatarURL() == null) {
            avatarButton.setText(R.string.select_avatar);
        } else {
            avatarButton.setText("");
        }
		
		userAvatarView = (ImageView) header.findViewById(R.id.user_avatar);

        // The header avatar loads asynchronously through AvatarManager and arrives in
        // success(Bitmap). With no "user_image_uri" extra, the view keeps its layout default.
        String avatarUrl = bundle.getString("user_image_uri");
        if (avatarUrl != null) {
            Uri avatarUri = Uri.parse(avatarUrl);
            AvatarManager.INSTANCE.getAvatarFromURL(avatarUri, this);
        }
		
		getActionBar().setTitle(bundle.getString("user_name"));
		
		messageView = (TextView) header.findViewById(R.id.message_text);
		messageView.setText(bundle.getString("message_text"));
		
    	messageView.setClickable(true);
        // A long press on the message text logs a prompt event and hands the message to
        // LongClickHelper. If the helper reports a removal, HomeActivity is started with REFRESH
        // set and the CLEAR_TOP and NEW_TASK flags.
        messageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
    			Intent i = MessageDetailsActivity.this.getIntent();
    			Bundle b = i.getExtras();
                String gaLabel = PrimaryMessage.gaLabelBuilder(PrimaryMessage.buildHashDataFromBundle(b));
		        EasyTracker.getInstance(MessageDetailsActivity.this).send(MapBuilder.createEvent("Message", "Prompt", null, null).build());
    	        LongClickHelper.onLongClicked(parentMessageId, null, parentUserId, gaLabel, MessageDetailsActivity.this, new LongClickHelper.onLongClickedCompleteListener() {
                    @Override
                    public void onSuccessRemove() {
                        Intent intent = new Intent(MessageDetailsActivity.this, HomeActivity.class);
                        intent.putExtra("REFRESH", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                return true;
            }
        });
		
        lifetimeTextView = (TextView) header.findViewById(R.id.lifetime_text);
        lifetimeProgressView = (ImageView) header.findViewById(R.id.lifetime_progress);
        
		// remaining_time_rate arrives as a string and must parse as a decimal int, or
		// Integer.valueOf throws NumberFormatException. A rate of 40 shows the lifetime title
		// followed by " 40%".
		int rate = Integer.valueOf(bundle.getString("remaining_time_rate"));
		lifetimeTextView.setText(getText(R.string.lifetime_title) + " " + rate + "%");
        
        // Polls every 200 ms until the progress image has been laid out with a nonzero width, then
        // starts the bar animation with that width. The rate comes from the extras here until
        // reloadPrimaryMessage refreshes it.
        final Handler loadHandler = new Handler();
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lifetimeProgressView.getWidth() == 0) { //Not drawn yet
                    loadHandler.postDelayed(this, 200);
                } else {
                    loadHandler.removeCallbacksAndMessages(null);
                    AnimationProgressHelper.setAnimation(lifetimeProgressView, rate, lifetimeProgressView.getWidth());
                }
            }
        }, 200);
        
        commentCountView = (TextView) header.findViewById(R.id.comment_count_text);
        // Initial count from the extras; each comment load overwrites it with the fetched list
        // size.
        commentCountView.setText(buildCommentString(bundle.getInt("comment_count")));
        
        commentsListView = (ListView) findViewById(R.id.comments_list);
        // The header is added before any adapter is set, which addComments does later. Older
        // platform versions reject addHeaderView after setAdapter.
        commentsListView.addHeaderView(header);
        
        scrollListener = new CustomScrollListener();
        // Starts disabled so that scroll events fired while the list first fills do not move the
        // bottom bar; loadComments enables it after each load.
        scrollListener.setEnabledListener(false);
        commentsListView.setOnScrollListener(scrollListener);

        attachImageProgressView = (ProgressBar) header.findViewById(R.id.attach_image_progress);
        attachImageView = (ImageView) header.findViewById(R.id.attach_image);

        String attachImageUrl = bundle.getString("attach_image_uri");

        // Without an image extra, both the image and its spinner are removed from the layout.
        // Otherwise the URI is loaded in the background.
        if (attachImageUrl != null) {
            Uri uri = Uri.parse(attachImageUrl);
            if (uri != null) {
                loadAttachImage(uri);
            }
        } else {
            attachImageView.setVisibility(View.GONE);
            attachImageProgressView.setVisibility(View.GONE);
        }

        googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The camera centers 0.0004 degrees of latitude north of the message, while the marker
        // sits at the exact coordinates, so the marker appears slightly below center. For latitude
        // 35.0000 the camera targets 35.0004, about 44 m away.
        LatLng l = new LatLng(bundle.getDouble("latitude") + 0.0004, bundle.getDouble("longitude"));
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(l, 16);
        googleMap.moveCamera(cameraUpdate);
        // Shows the user's own position dot but hides the button that recenters on it. Rotation is
        // off, while panning and zooming stay on.
        googleMap.setMyLocationEnabled(true);
        UiSettings settings = googleMap.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(true);
        settings.setRotateGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);

        Bitmap balloon = BitmapFactory.decodeResource(getResources(), R.drawable.balloon);
        Bitmap balloonNoLocation = BitmapFactory.decodeResource(getResources(), R.drawable.balloon_no_location);

        initAvatarView();
        // The fields are filled from the draft before the text listeners are attached, so
        // restoring text does not trigger onTextChanged. updateOptionsMenu below sets the button
        // state once instead.
        userNameEditTextView = (EditText) findViewById(R.id.comment_user_name);
        userNameEditTextView.setText(this.param.getUserName());
        commentEditTextView = (EditText) findViewById(R.id.comment_message);
        commentEditTextView.setText(this.param.getMessage());
        userNameEditTextView.addTextChangedListener(this);
        commentEditTextView.addTextChangedListener(this);

        keyboardHideHelper = new KeyboardHideHelper(this);
        keyboardHideHelper.setupUI(findViewById(R.id.parent));

        // After recreation with the panel open, it reopens without animation.
        if (editing) {
            commentView.show();
            bottomView.hide(false);
        }

        updateOptionsMenu();
        
        // Marker for the parent message
        PrimaryMessage pm = new PrimaryMessage();
        pm.messageLatitude = bundle.getDouble("latitude");
        pm.messageLongitude= bundle.getDouble("longitude");
        pm.messageId = parentMessageId;
        pm.setUserImageURL(bundle.getString("user_image_uri"));
        pm.setUserName(bundle.getString("user_name"));
        pm.hiddenLocation = bundle.getBoolean("hidden_location");
        // Uses the no-location balloon when the message hides its location, and the normal balloon
        // otherwise.
        MapMarkerHelper.addAvatarToMap(getApplicationContext(), googleMap, pm, pm.hiddenLocation == false ? balloon: balloonNoLocation);
	}
	
    /**
     * Toggles the soft keyboard with SHOW_FORCED through the view's context; nothing happens when
     * that context is null.
     */
    public static void showKeyboard(View view) {
        Context context = view.getContext();
        if (context != null) {
            InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
	
    /**
     * Returns what hideSoftInputFromWindow reports for the view's window token, or false when the
     * view has no context.
     */
    public static boolean hideKeyboard(View view) {
        boolean ret = false;
        Context context = view.getContext();
        if (context != null) {
            InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            ret = inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return ret;
    }
	
    /**
     * Kept so that onDestroy can cancel a load that is still running.
     */
    AsyncTask<Uri, Void, Bitmap> loadAttachImageTask;

    /**
     * Shows the draft avatar in the comment form. With a URL, the loaded bitmap replaces the empty
     * placeholder and the pen icon is hidden. Without one, the placeholder is shown instead.
     */
    private void initAvatarView() {
        avatarView = (ImageView) findViewById(R.id.comment_user_image);
        if (this.param.getAvatarURL() != null) {
            AvatarManager.INSTANCE.getAvatarFromURL(Uri.parse(this.param.getAvatarURL()), new AvatarManager.AvatarManagerCallback() {
                @Override
                public void success(Bitmap bitmap) {
                    avatarView.setImageBitmap(bitmap);
                    ImageView empty = (ImageView)findViewById(R.id.imageViewEmptyAvatar);
                    empty.setVisibility(View.INVISIBLE);
                    ImageView pen = (ImageView)findViewById(R.id.imageViewPen);
                    pen.setVisibility(View.INVISIBLE);
                    // Fades from full to zero alpha over 500 ms, starting after a 2000 ms offset,
                    // with accelerating speed.
                    AlphaAnimation fadeout = new AlphaAnimation(1.0F, 0.0F);
                    fadeout.setInterpolator(new AccelerateInterpolator(1.0F));
                    fadeout.setStartOffset(2000);
                    fadeout.setDuration(500);
                    pen.startAnimation(fadeout);
                }
            });
        } else {
            ImageView empty = (ImageView)findViewById(R.id.imageViewEmptyAvatar);
            empty.setVisibility(View.VISIBLE);
            ImageView pen = (ImageView)findViewById(R.id.imageViewPen);
            pen.setVisibility(View.INVISIBLE);
        }
    }

	
    /**
     * Shows the spinner, loads the bitmap through BitmapCache off the main thread with the default
     * display, then hides the spinner. Only a non-null bitmap is shown and made tappable, opening
     * ImageScreenActivity with the same URI. On null the image view stays empty.
     */
    private void loadAttachImage(final Uri uri) {
        loadAttachImageTask = new AsyncTask<Uri, Void, Bitmap>() {
            @Override protected void onPreExecute() {
                attachImageProgressView.setVisibility(View.VISIBLE);
            }

            @Override protected Bitmap doInBackground(Uri... uris) {
                return BitmapCache.INSTANCE.load(uris[0], getWindowManager().getDefaultDisplay());
            }

            @Override protected void onPostExecute(Bitmap result) {
                attachImageProgressView.setVisibility(View.INVISIBLE);
                if (result != null) {
                    attachImageView.setImageBitmap(result);
                    attachImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
	                        Intent i = MessageDetailsActivity.this.getIntent();
				            Bundle b = i.getExtras();
			                String gaLabel = PrimaryMessage.gaLabelBuilder(PrimaryMessage.buildHashDataFromBundle(b));
				            EasyTracker.getInstance(MessageDetailsActivity.this).send(MapBuilder.createEvent("Attachment", "Show", gaLabel, null).build());

		                    Intent intent = new Intent(MessageDetailsActivity.this, ImageScreenActivity.class);
                            intent.putExtra("image", uri.toString());
                            startActivity(intent);
                        }
                    });
                }
            }
        };
        loadAttachImageTask.execute(uri);
    }

    /**
     * Fetches all comments of the parent message and rebuilds the list from them. The first load
     * after onResume shows a progress dialog and selects the newest comment. Later loads keep the
     * user's scroll position and announce comments that arrived from other users.
     */
    private void loadComments(final String parentMessageId) {
        if (!loaded) {
            ProgressDialogHelper.show(this);
        }
        CocolService service = RESTManager.INSTANCE.cocolService();
        service.getSecondaryMessages(parentMessageId, new retrofit.Callback<List<SecondaryMessage>>() {
            @Override
            public void success(List<SecondaryMessage> messages, Response retrofitResponse) {
                // The listener stays off while the list is rebuilt and repositioned, so
                // programmatic scrolling does not hide or show the bottom bar.
                scrollListener.setEnabledListener(false);
                boolean selection = false;
                int desiredFirstVisibleItem = 0;
                int desiredTopPosition = 0;
                if (!loaded) {
                    ProgressDialogHelper.hide(MessageDetailsActivity.this);
                    selection = true;
                    loaded = true;
                } else {
                    // addComments installs a new adapter, which resets the scroll, so the first
                    // visible position and its top offset are captured beforehand. For example,
                    // first visible row 5 with its top at -40 px is restored by
                    // setSelectionFromTop(5, -40).
                    if (commentsListView.getCount() > 0) {
                        desiredFirstVisibleItem = commentsListView.getFirstVisiblePosition();
                        if (commentsListView.getChildCount() > 0) {
                            desiredTopPosition = commentsListView.getChildAt(0).getTop();
                        }
                    }
                }
                addComments(messages);
                commentListAdapter.notifyDataSetChanged();
                commentCountView.setText(buildCommentString(messages.size()));

                if (selection) {
                    if (messages.size() > 0) {
                        // The first load selects the newest comment, at position size in a list
                        // whose position 0 is the header, and records its date.
                        commentsListView.setSelection(messages.size());
                        lastCommentedAt = messages.get(messages.size()-1).getCreatedDate();
                    }
                } else {
                    commentsListView.setSelectionFromTop(desiredFirstVisibleItem, desiredTopPosition);
                    if (messages.size() > 0) {
                        SecondaryMessage current = messages.get(messages.size()-1);
                        // The toast appears only when three conditions hold: an earlier date
                        // exists, the newest comment is by another user, and it is strictly newer
                        // than the date last seen. With a stored time T and another user's comment
                        // at T plus five minutes, the toast shows. The same comment from this user
                        // shows nothing, but the date still advances.
                        if (lastCommentedAt != null && !UserPreference.INSTANCE.getUserID().equals(current.userId)) {
                            if (lastCommentedAt.compareTo(current.getCreatedDate()) < 0) {
                                Toast.makeText(MessageDetailsActivity.this, getString(R.string.new_comment), Toast.LENGTH_LONG).show();
                            }
                        }
                        lastCommentedAt = current.getCreatedDate();
                    }
                }
                // Re-enabling also sets first, so the next downward scroll event is ignored once.
                scrollListener.setEnabledListener(true);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                // The dialog is hidden when this load showed it.
                if (!loaded) {
                    ProgressDialogHelper.hide(MessageDetailsActivity.this);
                }
                // Timeouts get a short toast and other network failures a dialog. A 404 response
                // closes the screen, and any other status shows a server error toast.
                if (retrofitError.isNetworkError()) {
                    if (retrofitError.getCause() instanceof SocketTimeoutException) {
                        Toast.makeText(MessageDetailsActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialogHelper.showAlert(MessageDetailsActivity.this, getString(R.string.error_dialog_title), getString(R.string.offline_error_simple_message), getString(R.string.ok), false, true, null, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialogHelper.dismiss();
                            }
                        });
                    }
                } else if (retrofitError.getResponse().getStatus() == 404) {
                    Toast.makeText(MessageDetailsActivity.this, R.string.message_not_found, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MessageDetailsActivity.this, getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();
                }
                if (retrofitError.getMessage() != null && !retrofitError.getMessage().isEmpty()) {
                    Log.e(getClass().toString(), retrofitError.getMessage());
                }
            }
        });
    }
	
	/**
	 * Builds a fresh adapter from the whole list each time, replacing the previous one rather than
	 * updating it. Rows bind the avatar, name and text keys through AvatarViewBinder.
	 */
	private void addComments(List<SecondaryMessage> messages) {
        // array mapping
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(messages.size());
        for(SecondaryMessage m: messages) {
            list.add(comment2map(m));
        }
        String[] from = {"user_image_uri", "user_name", "message_text"};
        int[] to = {R.id.comment_user_image, R.id.comment_user_name, R.id.comment_message_text};
        commentListAdapter = new CustomSimpleAdapter(MessageDetailsActivity.this, list, R.layout.list_comment, from, to);
        commentListAdapter.setViewBinder(new AvatarViewBinder());
        commentsListView.setAdapter(commentListAdapter);
        commentsListView.setClickable(true);
        commentsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                ListView lv = (ListView)parent;
                Map<String, Object> item = (Map<String, Object>)lv.getItemAtPosition(pos);
                
                // The header row has no comment data
                if(item == null)
                    return true;
                
			    String gaLabel = SecondaryMessage.gaLabelBuilder(item);
		        EasyTracker.getInstance(MessageDetailsActivity.this).send(MapBuilder.createEvent("Comment", "Prompt", gaLabel, null).build());
		        // Passes the comment's id and author to LongClickHelper along with the parent id;
		        // a reported removal triggers a fresh comment load.
		        LongClickHelper.onLongClicked((String)item.get("message_id"), parentMessageId, (String)item.get("user_id"), gaLabel, MessageDetailsActivity.this, new LongClickHelper.onLongClickedCompleteListener() {
                    @Override
                    public void onSuccessRemove() {
                        loadComments(parentMessageId);
                    }
                });
                return true;
            }
        });
    }

    /**
     * These keys feed both the row binding (user_image_uri, user_name, message_text) and the long
     * click handler (message_id, user_id).
     */
    private Map<String, Object> comment2map(SecondaryMessage comment) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("user_image_uri", comment.getUserImageURL());
    	map.put("user_name", comment.getUserName());
    	map.put("message_text", comment.messageText);
    	map.put("message_id", comment.messageId);
        map.put("user_id", comment.userId);
        
    	return map;
    }

    /**
     * A count of 3 becomes "3" followed by the comment string; 0 or less becomes the no-comment
     * string.
     */
    private String buildCommentString(int commentCount) {
    	StringBuilder sb = new StringBuilder();
    	if (commentCount > 0) {
    		sb.append(commentCount);
    		sb.append(getString(R.string.comment));
    	} else {
    		sb.append(getString(R.string.no_comment));
    	}
    	
    	return sb.toString();
    }

    /**
     * Reports every row as enabled, so each one can receive clicks and long clicks.
     */
    private class CustomSimpleAdapter extends SimpleAdapter {
    	public CustomSimpleAdapter(Context context, List<? extends Map<String,?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public boolean isEnabled(int position){
    		return true;
    	}
    }

    /**
     * Infers scroll direction from successive onScroll calls. It shows the bottom bar on upward
     * movement and hides it on downward movement, in both cases only while enabled.
     */
    private class CustomScrollListener implements AbsListView.OnScrollListener {

        /**
         * Previous first visible position and its top offset, compared against each new scroll
         * event.
         */
        private int oldTop;
        private int oldFirstVisibleItem;
        private boolean enabled = true;
        private boolean first = true;
        /**
         * Holds -1 until the first touch drag, then SCROLL_STATE_TOUCH_SCROLL; nothing sets it
         * back.
         */
        private int state = -1;

        /**
         * Enabling also sets first back to true, so one downward event after each enable is
         * swallowed.
         */
        public void setEnabledListener(boolean enabled) {
            if (enabled) {
                first = true;
            }
            this.enabled = enabled;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                state = scrollState;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            onDetectedListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View view = absListView.getChildAt(0);
            int top = (view == null) ? 0 : view.getTop();

            // Within the same first row, a larger top means the content moved down, which counts
            // as an upward scroll. For example, top -20 then -5 calls onUpScrolling, while -20
            // then -60 calls onDownScrolling. With no movement and a list that fits entirely, a
            // touch drag counts as downward. When the first position changes, the direction of
            // that change decides.
            if (firstVisibleItem == oldFirstVisibleItem) {
                if (top > oldTop) {
                    onUpScrolling();
                } else if (top < oldTop) {
                    onDownScrolling();
                } else if (state == SCROLL_STATE_TOUCH_SCROLL && visibleItemCount == totalItemCount) {
                    onDownScrolling();
                }
            } else if (firstVisibleItem < oldFirstVisibleItem) {
                onUpScrolling();
            } else {
                onDownScrolling();
            }

            oldTop = top;
            oldFirstVisibleItem = firstVisibleItem;
        }
        private void onUpScrolling() {
            if (enabled) {
                if (!bottomView.isVisible()) {
                    bottomView.show(true);
                }
            }
        }
        /**
         * The first downward event after an enable only clears first. Later ones hide the visible
         * bar while enabled.
         */
        private void onDownScrolling() {
            if (first) {
                first = false;
            } else {
                if (enabled) {
                    if (bottomView.isVisible()) {
                        bottomView.hide(true);
                    }
                }
            }
        }
    }

    /**
     * Logs a back event on key release and always passes the event on, so back handling itself is
     * unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                EasyTracker.getInstance(this).send(MapBuilder.createEvent("MessageDetail", "Back", null, null).build());
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fetches the message again to refresh its lifetime text and bar. A null message in the
     * response closes the screen with a not-found toast, and failures follow the same handling as
     * comment loads.
     */
    private void reloadPrimaryMessage(final String messageId) {
        CocolService service = RESTManager.INSTANCE.cocolService();
        service.getPrimaryMessage(messageId, new retrofit.Callback<RESTPrimaryMessages>() {
            @Override
            public void success(RESTPrimaryMessages receivedMessage, Response retrofitResponse) {
                int lifetimeLimits = receivedMessage.limits;
                PrimaryMessage msg = receivedMessage.primaryMessage;
                
                if(msg != null){
                    Map<String, Object> item = msg.buildHashData(lifetimeLimits, getString(R.string.comment));
                    lifetimeTextView = (TextView) findViewById(R.id.lifetime_text);
                    lifetimeProgressView = (ImageView) findViewById(R.id.lifetime_progress);
	
                    // buildHashData supplies the rate as an Integer here, unlike the string extra
                    // parsed in initViews.
                    int rate = (Integer) item.get("remaining_time_rate");
                    lifetimeTextView.setText(getText(R.string.lifetime_title) + " " + rate + "%");

                    final Handler loadHandler = new Handler();
                    loadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lifetimeProgressView.getWidth() == 0) { //Not drawn yet
                                loadHandler.postDelayed(this, 200);
                            } else {
                                View lifetimeProgressBGView = findViewById(R.id.lifetime_progress_bg);
                                // Sizes the bar to the rate's share of the background width before
                                // animating; a 300 px background at rate 40 gives 120 px.
                                lifetimeProgressView.getLayoutParams().width = (int) (lifetimeProgressBGView.getWidth() * (rate / 100f));
                                lifetimeProgressView.invalidate();
                                loadHandler.removeCallbacksAndMessages(null);
                                AnimationProgressHelper.setAnimation(lifetimeProgressView, rate, lifetimeProgressBGView.getWidth());
                                lifetimeProgressView.invalidate();
                            }
                        }
                    }, 200);
                }else{
                    Toast.makeText(MessageDetailsActivity.this, R.string.message_not_found, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                if (retrofitError.isNetworkError()) {
                    if (retrofitError.getCause() instanceof SocketTimeoutException) {
                        Toast.makeText(MessageDetailsActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialogHelper.showAlert(MessageDetailsActivity.this, getString(R.string.error_dialog_title), getString(R.string.offline_error_simple_message), getString(R.string.ok), false, true, null, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialogHelper.dismiss();
                            }
                        });
                    }
                } else if (retrofitError.getResponse().getStatus() == 404) {
                    Toast.makeText(MessageDetailsActivity.this, R.string.message_not_found, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MessageDetailsActivity.this, getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();
                }
                if (retrofitError.getMessage() != null && !retrofitError.getMessage().isEmpty()) {
                    Log.e(getClass().toString(), retrofitError.getMessage());
                }
            }
        });
    }

    @Override
    public void updateLocation(Location location) {
        // Keeps the fix for the next post and asks LocationManager to send the user's location to
        // the server.
        this.location = location;
        LocationManager.INSTANCE.updateUserLocationForServer();
    }
	
    /**
     * Posts the draft as a comment on the parent message. It proceeds only when
     * ProgressDialogHelper.isHidden reports true, then shows the dialog, which success and failure
     * hide again.
     */
    public void onPostComment() {
        if (ProgressDialogHelper.isHidden(this)) {
            String userName = userNameEditTextView.getText().toString();
            String comment = commentEditTextView.getText().toString();

            StringBuilder gaEventLabel = new StringBuilder("");

            // The analytics label records only whether each field is filled, with the comment
            // length as the value. An empty name and a 12-character comment give
            // "name=no&message=yes" with value 12.
            if (userName.length() > 0) {
                gaEventLabel.append("name=yes");
            } else {
                gaEventLabel.append("name=no");
            }
            gaEventLabel.append("&");
            if (comment.length() > 0) {
                gaEventLabel.append("message=yes");
            } else {
                gaEventLabel.append("message=no");
            }
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Comment", "Post", gaEventLabel.toString(), (long)(comment.length())).build());

            ProgressDialogHelper.show(this);
            CocolService service = RESTManager.INSTANCE.cocolService();

            // Uses the default coordinates unless a fix has arrived through updateLocation.
            double latitude = LocationManager.INSTANCE.getDefaultLatLng().latitude;
            double longitude = LocationManager.INSTANCE.getDefaultLatLng().longitude;

            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            // This activity is the callback, so the reply reaches success(SecondaryMessage,
            // Response) or failure(RetrofitError).
            service.createSecondaryMessages(UserPreference.INSTANCE.getUserID(), param.getAvatarURL(), userName, parentMessageId, latitude, longitude, comment, DeviceManager.INSTANCE.getDeviceInfo(), this);

            // Name and avatar are stored as soon as the request is queued, before its outcome is
            // known.
            UserPreference.INSTANCE.setUserName(userName);
            UserPreference.INSTANCE.setAvatarUrl(param.getAvatarURL());
        }
    }

    @Override
    public void success(SecondaryMessage message, Response retrofitResponse) {
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("Comment", "Posted", null, null).build());

        hideKeyboard(commentEditTextView);
        commentEditTextView.setText("");
        editing = false;

        commentView.hide(false);
        bottomView.show(false);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) commentsListView.getLayoutParams();
        lp.bottomMargin = (int) (0 * getResources().getDisplayMetrics().density);
        commentsListView.setLayoutParams(lp);

        ProgressDialogHelper.hide(this);

        Toast.makeText(this, R.string.posted_comment, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, MessageDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        UserPreference.INSTANCE.setPostedMessageOrComment(true);
        PostedAfterHelper.JumpPage(this);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("Comment", "FailedToPost", null, null).build());

        ProgressDialogHelper.hide(this);
        if (retrofitError.isNetworkError()) {
            if (retrofitError.getCause() instanceof SocketTimeoutException) {
                Toast.makeText(this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
            } else {
                AlertDialogHelper.showAlert(this, getString(R.string.error_dialog_title), getString(R.string.offline_error_simple_message), getString(R.string.ok), false, true, null, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialogHelper.dismiss();
                    }
                });
            }
        } else {
            Toast.makeText(this, getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();
        }
        if (retrofitError.getMessage() != null && !retrofitError.getMessage().isEmpty()) {
            Log.e(getClass().toString(), retrofitError.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only the avatar picker's request code. On OK, the chosen id, 0 if the extra is
        // missing, becomes the draft avatar URL, and the bitmap replaces the placeholder with the
        // same pen fade. The post button is re-evaluated because an avatar is one of its
        // conditions.
        switch (requestCode) {
            case SELECT_AVATAR_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    int avatarID = data.getIntExtra("avatarid", 0);
                    EasyTracker.getInstance(this).send(MapBuilder.createEvent("Avatar", "SelectedUnlock", String.valueOf(avatarID), null).build());
                    param.setAvatarURL(AvatarManager.INSTANCE.urlStringWithAvatarID(avatarID));

                    AvatarManager.INSTANCE.getAvatarFromID(avatarID, new AvatarManager.AvatarManagerCallback() {
                        @Override
                        public void success(Bitmap bitmap) {
                            avatarView.setImageBitmap(bitmap);
                            ImageView empty = (ImageView)findViewById(R.id.imageViewEmptyAvatar);
                            empty.setVisibility(View.INVISIBLE);
                            ImageView pen = (ImageView)findViewById(R.id.imageViewPen);
                            pen.setVisibility(View.INVISIBLE);
                            AlphaAnimation fadeout = new AlphaAnimation(1.0F, 0.0F);
                            fadeout.setInterpolator(new AccelerateInterpolator(1.0F));
                            fadeout.setStartOffset(2000);
                            fadeout.setDuration(500);
                            pen.startAnimation(fadeout);
                        }
                    });
                    Button avatarButton = (Button) findViewById(R.id.button);
                    avatarButton.setText("");

                    updateOptionsMenu();
                } else {
                    EasyTracker.getInstance(this).send(MapBuilder.createEvent("Avatar", "CencelledToSelect", null, null).build());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens SelectAvatarActivity with the current draft and waits for its result under
     * SELECT_AVATAR_REQUEST_CODE.
     */
    public void onSelectAvatar(View view) {
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("Avatar", "Show", null, null).build());
        Intent intent = new Intent(this, SelectAvatarActivity.class);
        intent.putExtra("MessageParam", param);
        startActivityForResult(intent, SELECT_AVATAR_REQUEST_CODE);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Both edit fields share this listener, so a change in either one re-evaluates the post
        // button.
        updateOptionsMenu();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Enables posting only with an avatar URL and at least one character across name and comment
     * together. A name of "a" with an empty comment is enough; two empty fields are not.
     */
    private void updateOptionsMenu() {
        int length = userNameEditTextView.getText().length() + commentEditTextView.getText().length();
        String uriString = param.getAvatarURL();
        boolean enableButton = (uriString != null) && (length > 0);
        commentButton.setEnabled(enableButton);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("MessageDetailsActivity", "onSaveInstanceState");
        param.setUserName(userNameEditTextView.getText().toString());
        param.setMessage(commentEditTextView.getText().toString());
        outState.putParcelable("MessageParam", param);
        outState.putBoolean(EDITING_KEY, editing);
    }
	
}
