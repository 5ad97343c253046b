/*
 * Drives the main map-and-list screen: it centers a Google Map on the device location, fetches
 * nearby primary messages from the REST service, and shows each one both as an avatar marker and
 * as a list row, keeping the two in step when either is selected. Location callbacks from
 * LocationManager reach updateLocation, which throttles by time and distance before calling
 * loadMessages. loadMessages sends two requests: one result replaces the list, the avatar markers
 * and the range circle, and the other becomes anonymous markers. Markers and rows are tied through
 * balloonToListIndexes, keyed by the message id stored in each marker's snippet. onResume gates
 * all of this on user-policy consent, creates the user or registers the device, starts a 20-second
 * list refresh, and handles launches from push notifications.
 */
package jp.co.lorrivia.cocol.app.home;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorrivia.cocol.app.BuildConfig;
import jp.co.lorrivia.cocol.app.CocolApplication;
import jp.co.lorrivia.cocol.app.Constant;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.about.AboutActivity;
import jp.co.lorrivia.cocol.app.gcm.GCMUtil;
import jp.co.lorrivia.cocol.app.gcm.GooglePlayServiceUtil;
import jp.co.lorrivia.cocol.app.gcm.NotificationFactory;
import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.AnimatingRelativeLayout;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import jp.co.lorrivia.cocol.app.helper.AvatarManager.AvatarManagerCallback;
import jp.co.lorrivia.cocol.app.helper.CCLCallback;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.ImageUtil;
import jp.co.lorrivia.cocol.app.helper.LocationManager;
import jp.co.lorrivia.cocol.app.helper.LongClickHelper;
import jp.co.lorrivia.cocol.app.helper.MainActivity;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.introduction.IntroductionActivity;
import jp.co.lorrivia.cocol.app.messagedetails.MessageDetailsActivity;
import jp.co.lorrivia.cocol.app.models.PrimaryMessage;
import jp.co.lorrivia.cocol.app.models.RESTPrimaryMessages;
import jp.co.lorrivia.cocol.app.models.User;
import jp.co.lorrivia.cocol.app.mymessage.MyMessageActivity;
import jp.co.lorrivia.cocol.app.review.ReviewActivity;
import jp.co.lorrivia.cocol.app.setting.SettingActivity;
import jp.co.lorrivia.cocol.app.userpolicy.UserPolicyActivity;
import jp.co.lorrivia.cocol.app.writemessage.WriteMessageActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers itself with the application as the main activity in onResume. It is a LocationManager
 * observer from attach in onStart until detach in onStop, so updateLocation calls are tied to that
 * window.
 */
public class HomeActivity extends FragmentActivity implements MainActivity, LocationManager.Observer  {

    /**
     * Intent extra keys read by flowNotification. They are reset to null once handled, so a later
     * onResume on the same intent does not act on them again.
     */
    public static final String INTENT_KEY_NOTIFICATION_TYPE = "INTENT_KEY_NOTIFICATION_TYPE";
    public static final String INTENT_KEY_MESSAGE_ID = "INTENT_KEY_MESSAGE_ID";

	/**
	 * Zoom used by the my-location button. FIRST_ZOOM_LEVEL is the wider starting zoom on a fresh
	 * start, when there is no saved state.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 13;
	private static final int FIRST_ZOOM_LEVEL = 5;
    /**
     * Matched in onActivityResult to learn whether the user accepted the user policy.
     */
    private static final int USER_POLICY_PERMISSION_REQUEST_CODE = 1;
    /**
     * Time in milliseconds of the last location that triggered a load. The starting 0 makes the
     * first interval huge, so the first update always passes the throttle in updateLocation.
     */
    private long timeLastUpdate = 0;
    /**
     * Time of the last camera recentering in updateLocation. 0 means it has never happened, and
     * that selects an instant moveCamera over an animation.
     */
    private long locationResetAt = 0;
	/**
	 * Location of the last accepted update. It is used for the 10 m and 10 km distance checks and
	 * as the reload point after a long-click removal.
	 */
	private Location locationLastUpdate = null;
    private GoogleMap googleMap;
    /**
     * Message id to list row index, rebuilt on every addMessages. Markers carry the id in their
     * snippet, so this map links a tapped marker to its row and a selected row to its marker.
     */
    private Map<String, Integer> balloonToListIndexes;
    
    /**
     * Creation date of the first message in the last non-empty main load. A later load compares
     * against it to decide whether to announce new messages.
     */
    private Date lastMessagedAt;

    
    /**
     * Kept from onCreateOptionsMenu so the hardware menu key can open the overflow item.
     */
    private Menu mainMenu;
    /**
     * Avatar markers for the current messages. They are appended from the avatar callback rather
     * than in the message loop, which is why lookups go through the snippet and not through the
     * position in this list.
     */
    private List<Marker> markers;
    /**
     * Markers from the second request, drawn with the shared anonymous icon and carrying no
     * snippet.
     */
    private List<Marker> extMarkers;
    private List<PrimaryMessage> messages;

    /**
     * The marker last highlighted, or null after clearHighLightMarker.
     */
    private Marker selectedMarker;
    private ListView listViewMessage;
    private PrimaryMessageListAdapter messageListAdapter;
    private AnimatingRelativeLayout bottomView;
    /**
     * Created in onResume and set to null in onPause. The camera listener returns early while it
     * is null, so that listener does no work while the activity is paused.
     */
    private Handler messageListUpdateHandler;
    
    /**
     * Range circle drawn around the user's position on each main load. It is removed in
     * clearMessages before the next one is added.
     */
    private Circle withInCircle;
    private int radius;
    /**
     * Set when the user declines the user policy, so that an onResume running before finish()
     * takes effect skips consent, loading and timers.
     */
    private boolean isFinishing = false;
    /**
     * Zoom used when updateLocation recenters the map. It is saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private float currentZoomLevel;

    /**
     * Static, so it outlives recreation of the activity within the process. As a result, the
     * "Normal" launch event is sent at most once per process.
     */
    private static boolean isLaunched = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("HomeActivity", "onCreate");
        
        setContentView(R.layout.activity_home);
        
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_custom_view_home);
        
        
    	// Restores the zoom from the saved bundle. On a fresh start, FIRST_ZOOM_LEVEL gives a wide
    	// first view until the first recenter.
    	if (savedInstanceState != null) {
            
            currentZoomLevel = savedInstanceState.getFloat("currentZoomLevel");
        } else {
            currentZoomLevel = FIRST_ZOOM_LEVEL;
        }

        
        // オーバースクロールのグローをColorFilterでActionBarカラーに書き換える
        int id = getResources().getIdentifier("overscroll_glow",  "drawable", "android");
        // getIdentifier returns 0 when the platform has no such drawable, and the tint is then
        // skipped.
        if (id != 0) {
        	Drawable drawable = getResources().getDrawable(id);
        	if (drawable != null) {
        		// SRC_ATOP keeps the glow's alpha shape and replaces its color with the action bar
        		// color.
        		drawable.setColorFilter(getResources().getColor(R.color.CoCoLActionBarBackground), PorterDuff.Mode.SRC_ATOP); 
        	}
        }
        
        // 初回起動画面
        if (UserPreference.INSTANCE.isFirstLaunch()) {
        	// Overlay shown only while the first-launch flag is set. A tap clears the flag and
        	// hides the overlay, so it appears until the first tap.
        	LinearLayout ll = (LinearLayout)findViewById(R.id.first_layer);
        	ll.setVisibility(View.VISIBLE);
        	ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserPreference.INSTANCE.setFirstLaunch(false);
					((LinearLayout)findViewById(R.id.first_layer)).setVisibility(View.GONE);
				}
			});
        }
        
    	// Builds with a non-empty BUILD_MODE show the version and the API prefix on start.
    	if (!"".equals(BuildConfig.BUILD_MODE)) {
    		Toast.makeText(this, " Version " + BuildConfig.VERSION_NAME + "\n" + Constant.WEBAPI_PREFIX, Toast.LENGTH_LONG).show();
    	}
    	
        
        // ListView
        listViewMessage = (ListView)findViewById(R.id.listView);
        // Single choice lets exactly one row stay checked, matching the one marker that
        // highlightMarker leaves at full alpha.
        listViewMessage.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (listViewMessage != null) {
			initListViewMessage();
        }
        listViewMessage.setOnScrollListener(new CustomScrollListener());
        
        // GoogleMap & Location
        googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        googleMap.setMyLocationEnabled(true);

        // Google MApsのデフォルトUI設定
        UiSettings settings = googleMap.getUiSettings();
        settings.setScrollGesturesEnabled(true);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        
        // Markers without a snippet come from addAnonymousAvatarToMap; for those the listener
        // shows a toast and returns true, which suppresses the map's default marker handling.
        // Message markers return false, so the map's default handling still runs after the row is
        // selected and the marker highlighted.
        googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				boolean consumed = true;
				if (marker.getSnippet() == null) { 
					Toast.makeText(HomeActivity.this, R.string.message_is_here, Toast.LENGTH_LONG).show();
				} else {
		            EasyTracker.getInstance(HomeActivity.this).send(MapBuilder.createEvent("Message", "Select", "Map", null).build());
					// The snippet is looked up in balloonToListIndexes and unboxed to int. The map
					// must already hold this marker's message id.
					final int pos = balloonToListIndexes.get(marker.getSnippet());
					// setSelection scrolls the row into view. The check is queued with postDelayed
					// so that it runs after the current event, and notifyDataSetChanged redraws
					// the rows with the new checked state.
					listViewMessage.setSelection(pos);
					listViewMessage.postDelayed(new Runnable() {
						@Override
						public void run() {
							listViewMessage.setItemChecked(pos, true);
							messageListAdapter.notifyDataSetChanged();
						}
					}, 0);
					highLightMarker(marker);
					consumed = false;
				}
				
				return consumed;
			}
		});
        
        // Tests whether the device location lies inside the visible bounds: x1 and x2 are the west
        // and east longitudes, y1 and y2 the north and south latitudes. While the location stays
        // out of view, the else branch resets the flag after each toast, so three such camera
        // moves give toast, no toast, toast.
        googleMap.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
    			Log.d("HomeActivity", "cameraPosition=" + cameraPosition);
    			
    			Location l = googleMap.getMyLocation();
    			// Skipped when there is no fix yet, and while paused, since onPause sets the
    			// handler to null.
    			if (l == null) { return; }
    			if (messageListUpdateHandler == null) { return; }
    			
    			VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
    			double x1 = vr.latLngBounds.southwest.longitude;
    			double y1 = vr.latLngBounds.northeast.latitude;
    			double x2 = vr.latLngBounds.northeast.longitude;
    			double y2 = vr.latLngBounds.southwest.latitude;
    			if ((! isOutOfField) && !(x1 <= l.getLongitude() && l.getLongitude() <= x2 && l.getLatitude() <= y1 && y2 <= l.getLatitude())
    					&& UserPreference.INSTANCE.getUserID() != null) {
    				Toast.makeText(HomeActivity.this, R.string.circle_message, Toast.LENGTH_SHORT).show();
    				isOutOfField = true;
    			} else {
    				isOutOfField = false;
    			}
			}
		});

        // Recenters on the device at DEFAULT_ZOOM_LEVEL and drops both the list choice and the
        // marker highlight. Nothing happens while the map has no fix.
        ImageButton myLocationButton = (ImageButton) findViewById(R.id.my_location_button);
        myLocationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 現在位置ボタン
                EasyTracker.getInstance(HomeActivity.this).send(MapBuilder.createEvent("Map", "Move", "CurrentLocation", null).build());
				Location l = googleMap.getMyLocation();
				if (l != null) {
					LatLng latLng = new LatLng(l.getLatitude(), l.getLongitude());
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_LEVEL);
					// Stored so that later recenters in updateLocation keep this zoom.
					currentZoomLevel = DEFAULT_ZOOM_LEVEL;
					googleMap.animateCamera(cameraUpdate);

					listViewMessage.clearChoices();
					if (messageListAdapter != null) {
						messageListAdapter.notifyDataSetChanged();
					}
					clearHighLightMarker();
				}
			}
		});
        
        bottomView = (AnimatingRelativeLayout)findViewById(R.id.bottomView);
        
        // Opens the compose screen. The list is refreshed by the REFRESH extra path in onResume,
        // not here.
        final ImageButton cocolButton = (ImageButton) findViewById(R.id.write_message_button);
        cocolButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            EasyTracker.getInstance(HomeActivity.this).send(MapBuilder.createEvent("Message", "New", null, null).build());
				Intent intent = new Intent(HomeActivity.this, WriteMessageActivity.class);
				startActivity(intent);
			}
		});
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("HomeActivity", "onStart");
        
        EasyTracker.getInstance(this).activityStart(this);
        // From here until onStop, LocationManager can call updateLocation on this activity.
        LocationManager.INSTANCE.attach(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("HomeActivity", "onResume");
        
        // Runs before the isFinishing check, so the application has this activity registered even
        // while it is finishing.
        CocolApplication application = CocolApplication.getInstance();
        application.initMainActivity(this);

        if (isFinishing) { return; }
        
        // ユーザーポリシーの表示チェック
        if (UserPreference.INSTANCE.isUserPolicyPermitted()) {
        	String userId = UserPreference.INSTANCE.getUserID();
        	if (userId == null || userId.length() == 0) {
                createUser();
        	} else {
        		createDevice();
        	}
        } else {
            Intent intent = new Intent(this, UserPolicyActivity.class);
            startActivityForResult(intent, USER_POLICY_PERMISSION_REQUEST_CODE);
            return;
        }
        
        // REFRESH指定時は最後の位置情報でメッセージを再読み込み
        Location location = LocationManager.INSTANCE.getLastLocation();
        Intent i = getIntent();
        boolean refresh = i.getBooleanExtra("REFRESH", false);
		Log.i("HomeActivity", "onResume i=" + i);
		Log.i("HomeActivity", "onResume refresh=" + refresh);
        if (location != null && refresh) {
        	i.putExtra("REFRESH", false);
    	    loadMessages(location.getLatitude(), location.getLongitude());
        }
        
        // Redraws the list every 20 seconds. The task reschedules itself only while an adapter
        // exists, so the loop stops if the first tick finds no adapter. onPause removes it.
        messageListUpdateHandler = new Handler();
        messageListUpdateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (messageListAdapter != null) {
					messageListAdapter.notifyDataSetChanged();
					messageListUpdateHandler.postDelayed(this, 20000);
				}
			}
		}, 20000);
        
    	
        flowNotification(getIntent());
    }
    
    // プッシュ通知を利用しての起動
    private void flowNotification(Intent intent) {
    	// The five message-related types log their event and open the one message. The reminder
    	// type only logs. With no known type, "Normal" is logged only if no launch was recorded
    	// yet in this process.
    	String notifType = intent.getStringExtra(INTENT_KEY_NOTIFICATION_TYPE);
    	String messageID = intent.getStringExtra(INTENT_KEY_MESSAGE_ID);
    	if (NotificationFactory.TYPE_POST_COMMENT_ON_MY_MESSAGE.equals(notifType)) {
    		EasyTracker.getInstance(this).send(MapBuilder.createEvent("App", "Launch", "CommentNotify", null).build());
            getOneMessage(messageID);
    	} else if (NotificationFactory.TYPE_POST_MESSAGE_ON_VININAGE.equals(notifType)) {
    		EasyTracker.getInstance(this).send(MapBuilder.createEvent("App", "Launch", "MessageNotify", null).build());
            getOneMessage(messageID);
    	} else if (NotificationFactory.TYPE_MESSAGE_EXPIRE_ON_MY_MESSAGE.equals(notifType)) {
    		EasyTracker.getInstance(this).send(MapBuilder.createEvent("App", "Launch", "MessageTimeoutNotify", null).build());
            getOneMessage(messageID);
    	} else if (NotificationFactory.TYPE_MESSAGE_EXPIRE_ON_COMMENT.equals(notifType)) {
    		EasyTracker.getInstance(this).send(MapBuilder.createEvent("App", "Launch", "CommentTimeoutNotify", null).build());
            getOneMessage(messageID);
    	} else if (NotificationFactory.TYPE_POST_COMMENT_ON_MY_COMMENT.equals(notifType)) {
    		EasyTracker.getInstance(this).send(MapBuilder.createEvent("App", "Launch", "ReactionNotify", null).build());
            getOneMessage(messageID);
    	} else if (NotificationFactory.TYPE_REMIND_MESSAGE.equals(notifType)) {
    		EasyTracker.getInstance(this).send(MapBuilder.createEvent("App", "Launch", "ReminderNotify", null).build());
        } else if (! isLaunched) {
        	// 通常起動
    		EasyTracker.getInstance(this).send(MapBuilder.createEvent("App", "Launch", "Normal", null).build());
    	}
    	
    	// Clears the extras on the passed intent so that a later onResume with the same intent
    	// does not reopen the message or log the launch again.
    	isLaunched = true;
    	intent.putExtra(INTENT_KEY_NOTIFICATION_TYPE, (String) null);
    	intent.putExtra(INTENT_KEY_MESSAGE_ID, (String) null);
	}
    
	// 特定のメッセージを１件だけ取得して表示
	private void getOneMessage(String messageId) {
		// Opens the details screen with the same buildHashData and buildItemBundle format that
		// list rows use, so the details screen gets the same fields from a notification as from a
		// tap.
		CocolService service = RESTManager.INSTANCE.cocolService();
		service.getPrimaryMessage(messageId, new Callback<RESTPrimaryMessages>() {
			@Override
			public void success(RESTPrimaryMessages receivedMessage, Response response) {
				int limits = receivedMessage.limits;
				PrimaryMessage m = receivedMessage.primaryMessage;
				if (m != null) {
					Intent intent = new Intent(HomeActivity.this, MessageDetailsActivity.class);
					Map<String, Object> map = m.buildHashData(limits, getString(R.string.comment));
					intent.putExtras(PrimaryMessage.buildItemBundle(map));
					startActivity(intent);
				}
			}
			@Override
			public void failure(RetrofitError error) {
	        	// A network timeout shows a toast, and any other network error shows an offline
	        	// dialog. A 404 shows "not found" and returns before logging. Any other server
	        	// error shows a toast. The error message is logged when it is non-empty.
	        	if (error.isNetworkError()) {
	        		// ネットワークエラー 
	        		if (error.getCause() instanceof SocketTimeoutException) {
	        			// Timeout
	        			Toast.makeText(HomeActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
	        		} else {
	            		// オフライン
		        		AlertDialogHelper.showAlert(HomeActivity.this, getString(R.string.error_dialog_title), getString(R.string.offline_error_simple_message), getString(R.string.ok),
		        				false, true, null, new DialogInterface.OnClickListener() {
		        					@Override
		        					public void onClick(DialogInterface dialog, int which) {
		        						AlertDialogHelper.dismiss();
		        					}
		        				});
	        		}
	        	} else {
	        		// サーバーエラー
	        		if (error != null && error.getResponse().getStatus() == 404) {
	        			Toast.makeText(HomeActivity.this, R.string.message_not_found, Toast.LENGTH_SHORT).show();
	        			return;
	        		} else {
		        		Toast.makeText(HomeActivity.this, getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	if (error.getMessage() != null && !error.getMessage().isEmpty()) {
					Log.e(getClass().toString(), error.getMessage());
				}
			}
		});
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("HomeActivity", "onPause");
        
        // Stops the periodic list refresh. Setting the field to null also makes the camera
        // listener return early while paused.
        if (messageListUpdateHandler != null) {
        	messageListUpdateHandler.removeCallbacksAndMessages(null);
        }
        messageListUpdateHandler = null;
    }
    
    @Override
    protected void onStop() {
    	// Detaching before super.onStop ends location updates to this activity before it stops.
    	LocationManager.INSTANCE.detach(this);
    	Log.i("HomeActivity", "onStop");
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("HomeActivity", "onSaveInstanceState");
        
    	// Reads zoom and target from the live camera. Without a map, nothing is saved, and
    	// onCreate then falls back to FIRST_ZOOM_LEVEL.
    	if (googleMap != null) {
            // ズームレベル
            currentZoomLevel = googleMap.getCameraPosition().zoom;
            outState.putFloat("currentZoomLevel", currentZoomLevel);
            
            // 緯度経度
            outState.putDouble("currentLat", googleMap.getCameraPosition().target.latitude);
            outState.putDouble("currentLng", googleMap.getCameraPosition().target.longitude);
    	}	
        super.onSaveInstanceState(outState);
    }
    

    @Override
    public void init() {
    	// Prefsからユーザーを取得
    	String userId = UserPreference.INSTANCE.getUserID();
    	// Default avatars are cached only once a user id exists. For a new user, createUser does
    	// this after the id is stored.
    	if (userId != null && userId.length() != 0) {
    		cacheDefaultAvatar();
    	}
    }
    
    // ユーザー作成
    private void createUser() {
        
        // ユーザー作成中はプログレスダイアログを表示する
        ProgressDialogHelper.show(this);
        
        CocolService service = RESTManager.INSTANCE.cocolService();
        service.createUser(new Callback<User>() {
			@Override
			public void success(User user, Response response) {
				
				ProgressDialogHelper.hide(HomeActivity.this);
				
				UserPreference.INSTANCE.setUserID(user.userId);
				
				cacheDefaultAvatar();
				createDevice();
			}
			@Override
	        public void failure(RetrofitError error) {
				
				ProgressDialogHelper.hide(HomeActivity.this);

				// Each tap on retry dismisses the dialog and calls createUser again, with no limit
				// on attempts.
				AlertDialogHelper.showAlert(HomeActivity.this, getString(R.string.initialize_error_dialog_title), getString(R.string.create_user_error_message), 
						getString(R.string.retry), false, true, error, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AlertDialogHelper.dismiss();
								createUser();
							}
						});
				if (error.getMessage() != null && !error.getMessage().isEmpty()) {
					Log.e(getClass().toString(), error.getMessage(), error);
				}
            }
		});
    }
    

    // デフォルトアバターのキャッシュ
    private void cacheDefaultAvatar() {
    	AvatarManager.INSTANCE.cacheDefaultAvatar(new CCLCallback() {
			@Override
			public void callback() {
				// An empty or null default avatar list after caching shows a retry dialog that
				// runs caching again.
				int[] resources = AvatarManager.INSTANCE.getDefaultAvatars();
				if (resources == null || resources.length == 0) {
					AlertDialogHelper.showAlert(HomeActivity.this, getString(R.string.initialize_error_dialog_title), getString(R.string.create_user_error_message), 
							getString(R.string.retry), false, true, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialogHelper.dismiss();
							cacheDefaultAvatar();
						}
					});
				}
			}
    	});
    }
    
	// デバイス登録処理
    private void createDevice() {
        // Registration runs in the background only when Play Services is usable and no
        // registration id is stored yet. Otherwise only a log line is written.
        if (GooglePlayServiceUtil.checkPlayServices(this)) {
       	
	    	String regid = GCMUtil.getRegistrationId(getApplicationContext());
	    	if (regid == null || "".equals(regid)) {
	    		Log.i("HomeActivity", "regId is empty. registerInBackground");
				GCMUtil.registerInBackground(getApplicationContext());
			}
        } else {
            Log.i("HomeActivity", "No valid Google Play Services APK found.");
        }
	}
    

    
	/**
	 * Read and written by the camera listener in onCreate to track whether the out-of-view toast
	 * was just shown.
	 */
	private boolean isOutOfField = false;
	
	// メッセージリストの新規読み込み
	private void loadMessages(final double latitude, final double longitude) {
		CocolService service = RESTManager.INSTANCE.cocolService();
		// The two requests differ only in the boolean argument. With false, the result replaces
		// the list, markers and circle; with true, the result becomes anonymous markers. The two
		// are handled independently, so one can succeed while the other fails.
		service.getPrimaryMessages(latitude, longitude, false, new Callback<RESTPrimaryMessages>() {
			@Override
			public void success(RESTPrimaryMessages messages, Response response) {
				
				boolean isFirst;
				final int index;
				int topOffset = 0;
				HashMap<String, Object> pm = null;
				
				// An empty list means there is no position to keep. Otherwise the first visible
				// row's data and its pixel offset are saved, because clearMessages and addMessages
				// replace the adapter.
				if (listViewMessage.getCount() == 0) {
					isFirst = true;
				} else {
					isFirst = false;
					index = listViewMessage.getFirstVisiblePosition();
					pm = (HashMap<String, Object>)messageListAdapter.getItem(index);
					if (listViewMessage.getChildAt(0) != null) {
						topOffset = listViewMessage.getChildAt(0).getTop();
					}
				}
				
				clearMessages();
				addMessages(messages);
				
				// Waits 200 ms before redrawing the new adapter and showing the bottom view if
				// scrolling had hidden it.
				Handler loadHandler = new Handler();
				loadHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						messageListAdapter.notifyDataSetChanged();
						if (! bottomView.isVisible()) {
							bottomView.show(true);
						}
					}
				}, 200);
				
				if (! isFirst) {
					// リスト位置復元
					int n = messages.primaryMessages.size();
					for (int i = 0; i < n; i++) {
						PrimaryMessage m = messages.primaryMessages.get(i);
						if (pm.get("message_id").toString().equals(m.messageId)) {
							listViewMessage.setSelectionFromTop(i, topOffset);
							break;
						}
					}
					if (messages.primaryMessages.size() > 0) {
						// A non-empty list means an earlier load stored lastMessagedAt. A toast
						// is shown when the first message is newer than that stored date.
						if (lastMessagedAt.compareTo(messages.primaryMessages.get(0).getCreatedDate()) < 0) {
							// 新着を通知
							Toast.makeText(HomeActivity.this, getString(R.string.new_message), Toast.LENGTH_LONG).show();
						}
						// Updated after the comparison so that the next load compares against this
						// result.
						lastMessagedAt = messages.primaryMessages.get(0).getCreatedDate();
					}
				} else {
					if (messages.primaryMessages.size() > 0) {
						lastMessagedAt = messages.primaryMessages.get(0).getCreatedDate();
					}
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
	        	if (error.isNetworkError()) {
	        		// ネットワークエラー
	        		if (error.getCause() instanceof SocketTimeoutException) {
	        			// Timeout
	        			Toast.makeText(HomeActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
	        		} else {
	        			// オフライン
		        		AlertDialogHelper.showAlert(HomeActivity.this, getString(R.string.error_dialog_title), getString(R.string.offline_error_simple_message), getString(R.string.ok),
		        				false, true, null, new DialogInterface.OnClickListener() {
		        					@Override
		        					public void onClick(DialogInterface dialog, int which) {
		        						AlertDialogHelper.dismiss();
		        					}
		        				});
	        		}
	        	} else {
	        		// サーバーエラー
	        		Toast.makeText(HomeActivity.this, getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();
	        	}
	        	if (error.getMessage() != null && !error.getMessage().isEmpty()) {
					Log.e(getClass().toString(), error.getMessage());
				}
			}
		});
		
		// Failures here follow the same toast and dialog rules as the main request, so one bad
		// load can show two error notices.
		service.getPrimaryMessages(latitude, longitude, true, new Callback<RESTPrimaryMessages>() {
			@Override
			public void success(RESTPrimaryMessages messages, Response response) {
				clearExtMessages();
				addExtMessages(messages);
			}
			@Override
			public void failure(RetrofitError error) {
	        	if (error.isNetworkError()) {
	        		// ネットワークエラー 
	        		if (error.getCause() instanceof SocketTimeoutException) {
	        			// Timeout
	        			Toast.makeText(HomeActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
	        		} else {
	            		// オフライン
		        		AlertDialogHelper.showAlert(HomeActivity.this, getString(R.string.error_dialog_title), getString(R.string.offline_error_simple_message), getString(R.string.ok),
		        				false, true, null, new DialogInterface.OnClickListener() {
		        					@Override
		        					public void onClick(DialogInterface dialog, int which) {
		        						AlertDialogHelper.dismiss();
		        					}
		        				});
	        		}
	        	} else {
	        		// サーバーエラー
	        		Toast.makeText(HomeActivity.this, getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();
	        	}
	        	if (error.getMessage() != null && !error.getMessage().isEmpty()) {
					Log.e(getClass().toString(), error.getMessage());
				}
			}
		});
	}


	
	private void addMessages(RESTPrimaryMessages receivedMessage) {
		
		// Both balloon bitmaps are decoded on every load. The variant is chosen per message by its
		// hiddenLocation flag.
		Bitmap balloon = BitmapFactory.decodeResource(getResources(), R.drawable.balloon);
		Bitmap balloonNoLocation = BitmapFactory.decodeResource(getResources(), R.drawable.balloon_no_location);
		
		int limits = receivedMessage.limits;
		messages = receivedMessage.primaryMessages;
		
		// Sized to the message count, because each message adds exactly one entry, in list order.
		balloonToListIndexes = new HashMap<String, Integer>(messages.size());

		int distance = receivedMessage.radius;
		double latitude = receivedMessage.userLatitude;
		double longitude = receivedMessage.userLongitude;
		// Records the load parameters and uses the message count as the event value.
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("Messages", "Loaded", "limits=" + limits
				+ "&radius=" + distance + "&latitude=" + latitude + "&longitude=" + longitude, (long)messages.size()).build());
		

		// Centered on the user position returned by the server, with the server radius passed to
		// the Circle as meters. Alpha 128 makes the stroke half opaque, and alpha 32 gives a fill
		// about 12.5% opaque.
		CircleOptions circleOptions = new CircleOptions()
			.center(new LatLng(receivedMessage.userLatitude, receivedMessage.userLongitude))
			.radius(receivedMessage.radius)
			.strokeColor(Color.argb(128, 201, 201, 39))
			.fillColor(Color.argb(32, 201, 201, 39));
			
	    withInCircle = googleMap.addCircle(circleOptions);
	    radius = receivedMessage.radius;
				
		// 指定位置に移動
    	LatLng latLng = new LatLng(receivedMessage.userLatitude, receivedMessage.userLongitude);
    	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
    	// Moves only the camera center to the server's user position. The zoom stays as it is.
    	googleMap.animateCamera(cameraUpdate);
    	
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(messages.size());
		
		// Clearing only empties the old list. The old markers were already removed from the map in
		// clearMessages.
		if (markers != null) { markers.clear(); }
		markers = new ArrayList<Marker>(messages.size());
		
		int i = 0;
		for (PrimaryMessage m : messages) {
			Map<String, Object> map = m.buildHashData(limits, getString(R.string.comment));
			data.add(map);
			// マーカーとして追加
			addAvatarToMap(m, m.hiddenLocation ? balloonNoLocation : balloon);
			// The index grows in the same loop that fills data, so it equals the row position of
			// this message in the adapter.
			balloonToListIndexes.put(m.messageId, i++);
		}
		
		// A new adapter on each load. It receives the map and the list so that it can act on both.
		messageListAdapter = new PrimaryMessageListAdapter(this, data, R.layout.list_message_summary);
		messageListAdapter.setViewBinder(new PrimaryMessageListViewBinder());
		messageListAdapter.setMessages(messages);
		messageListAdapter.setGoogleMap(googleMap);
		messageListAdapter.setListView(listViewMessage);
		messageListAdapter.setSelectedListener(new PrimaryMessageListAdapter.OnSelectedListener() {
			@Override
			public void OnSelected(int pos) {
				EasyTracker.getInstance(HomeActivity.this).send(MapBuilder.createEvent("Message", "Select", "List", null).build());
				// Finds the marker whose snippet maps to the selected row and highlights it. A row
				// whose avatar has not yet produced a marker highlights nothing.
				for (Marker marker : markers) {
					int markerPos = balloonToListIndexes.get(marker.getSnippet());
					if (markerPos == pos) {
						highLightMarker(marker);
						break;
					}
				}
			}
		});
		
		listViewMessage.setAdapter(messageListAdapter);

		// An empty result for an existing user shows the out-of-range hint as a toast.
		if (messageListAdapter.isEmpty() && UserPreference.INSTANCE.getUserID() != null) {
			Toast.makeText(HomeActivity.this, R.string.circle_message, Toast.LENGTH_LONG).show();
		}

		TextView t = (TextView) findViewById(R.id.empty_list);
		listViewMessage.setEmptyView(t);
		
	}
	
	/**
	 * Hidden-location balloons are anchored at their center, the others at bottom-center so the
	 * tip sits on the message position. The snippet holds the message id, which the click handler
	 * and row selection rely on. The marker is added only when the avatar callback reports
	 * success.
	 */
	private void addAvatarToMap(final PrimaryMessage message, final Bitmap balloon) {
		
		final MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(message.messageLatitude, message.messageLongitude));

		// 非表示位置の場合は真ん中に埋め込む
		if (message.hiddenLocation) {
			options.anchor(0.5f, 0.5f);
		} else {
			options.anchor(0.5f, 1);
		}
		options.snippet(message.messageId);

		final String name = message.getUserName();

		// アバター取得後にマーカーを追加する
		AvatarManager.INSTANCE.getAvatarFromURL(message.getUserImageURL(), new AvatarManagerCallback() {
			@Override
			public void success(Bitmap bitmap) {
				options.icon(makeMarkerIcon(balloon, bitmap, name));
				Marker m = googleMap.addMarker(options);
				markers.add(m);
			}
		});
	}
	
	private void addExtMessages(RESTPrimaryMessages receivedMessage) {

		// One icon descriptor is built and shared by all anonymous markers. These get no snippet,
		// so tapping one shows the toast path in the marker click handler.
		List<PrimaryMessage> extMessages = receivedMessage.primaryMessages;
		if (extMarkers != null) { extMarkers.clear(); }
		extMarkers = new ArrayList<Marker>(extMessages.size());
		
		Bitmap anonymousBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.anonymous);
		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(anonymousBitmap);
		
		for (PrimaryMessage m : extMessages) {
			addAnonymousAvatarToMap(m, bd);
		}
	}
	
	private void addAnonymousAvatarToMap(final PrimaryMessage message, final BitmapDescriptor bd) {
		
		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(message.messageLatitude, message.messageLongitude));
		options.anchor(0.5f, 0.5f);
		options.icon(bd);
		Marker m = googleMap.addMarker(options);
		extMarkers.add(m);
	}

	
	/**
	 * Draws onto a canvas the size of the base balloon. The avatar is scaled into an inset box:
	 * for a 100x120 base, padding is 12 and the box is left 12, top 3, right 88, bottom 99, since
	 * 12*0.3 gives 3 and 120-20.4 gives 99 after truncation.
	 */
	private BitmapDescriptor makeMarkerIcon(Bitmap base, Bitmap avatar, String name) {
        int w = base.getWidth();
        int h = base.getHeight();
        Bitmap icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        // BASE
        canvas.drawBitmap(base, 0, 0, null);
        
        // アバターを枠内に描画
        Rect targetRect = new Rect(0, 0, avatar.getWidth(), avatar.getHeight());
        int padding = (int) (base.getHeight() * 0.1);
        Rect destRect = new Rect(padding, (int)(padding * 0.3), base.getWidth() - padding, (int)(base.getHeight() - padding * 1.7));
        canvas.drawBitmap(avatar, targetRect, destRect, null);
        
        if (name != null) {
        	// TEXT
        	Rect boundsProper = new Rect(0, 0, base.getWidth(), base.getHeight());
        	Paint paint = new Paint();
        	paint.setTextSize(ImageUtil.getDipToPixel(getApplicationContext(), 10));
        	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        	paint.setColor(Color.BLACK);
        	paint.setStrokeWidth(1);
        	paint.setStyle(Style.FILL_AND_STROKE);
        	paint.setShadowLayer(2f, 2f, 2f, Color.WHITE);

        	// Here right and bottom are set to the text width and height, then left and top are
        	// set to the centering offsets. For width 100 and text width 40, x is 30. The baseline
        	// is top minus the ascent, and the ascent is negative.
        	RectF bounds = new RectF(boundsProper);
        	bounds.right = paint.measureText(name, 0, name.length());
        	bounds.bottom = paint.descent() - paint.ascent();
        	bounds.left += (boundsProper.width() - bounds.right) / 2.0f;
        	bounds.top += (boundsProper.height() - bounds.bottom) / 2.0f;
        	float xOffset = bounds.left;
        	float yOffset = bounds.top - paint.ascent();

        	canvas.drawText(name, xOffset, yOffset, paint);
        }
        
        return BitmapDescriptorFactory.fromBitmap(icon);
	}
	
	// ハイライト処理
	private void highLightMarker(Marker marker) {
		// Keeps the chosen marker fully opaque and dims every other avatar marker to 25%.
		// Anonymous markers are not in this list and stay unchanged.
		for (Marker m : markers) {
			if (m.equals(marker)) {
				m.setAlpha(1);
			} else {
				m.setAlpha(0.25f);
			}
		}
		selectedMarker = marker;
	}
	
	private void clearHighLightMarker() {
		// Restores full opacity on every avatar marker.
		for (Marker m : markers) {
			m.setAlpha(1);
		}
		selectedMarker = null;
	}
	
	private void clearMessages() {
		// Removes the old avatar markers and the circle from the map and empties the id-to-row
		// map. The markers list is replaced in addMessages.
		messages = null;
		if (balloonToListIndexes != null) { balloonToListIndexes.clear(); }
		if (markers != null) {
			for (Marker m : markers) {
				m.remove();
			}
		}
		if (withInCircle != null) {
			withInCircle.remove();
		}
	}
	
	private void clearExtMessages() {
		// Removes the anonymous markers from the map. addExtMessages replaces the list.
		if (extMarkers != null) {
			for (Marker m : extMarkers) {
				m.remove();
			}
		}
	}


	


	@Override
	public void updateLocation(Location location) {
	    
        Log.i("HomeActivity", "updateLocation=" + location);
        
        // With no fix and location services off, an alert asks the user to enable them. The code
        // then continues with the default coordinates.
        if (location == null && !LocationManager.INSTANCE.isEnabledLocationService(this)) {
        	LocationManager.INSTANCE.showLocationAlertDialog(HomeActivity.this);
        }
        
        double latitude;
        double longitude;
        if (location != null) {
        	latitude = location.getLatitude();
        	longitude = location.getLongitude();

        } else {
        	// デフォルト位置
        	latitude = LocationManager.INSTANCE.getDefaultLatLng().latitude;
        	longitude = LocationManager.INSTANCE.getDefaultLatLng().longitude;
        	// Wraps the default coordinates in a Location with provider "default" so that the
        	// distanceTo checks below still work.
        	location = new Location("default");
        	location.setLatitude(latitude);
        	location.setLongitude(longitude);
        }
        
        LatLng latLng = new LatLng(latitude, longitude);
        Date newUpdate = new Date();
        long now = newUpdate.getTime();
        
    	// 1時間以上経過、または10km以上移動した場合は地図を再表示する
        if (now - locationResetAt >= 3600000 || (locationLastUpdate != null && locationLastUpdate.distanceTo(location) >= 10000)) {
        	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, currentZoomLevel);
        	if (locationResetAt == 0) {
		        googleMap.moveCamera(cameraUpdate);
        	} else {
		        googleMap.animateCamera(cameraUpdate);
        	}
        	locationResetAt = now;
		}
        
	    // 前回のアップデートから20秒以上経ち、かつ60秒以上経過または10m以上移動しているか
        long timeIntervalS = ( now - timeLastUpdate) / 1000;
        if (timeIntervalS < 20
        		|| (timeIntervalS < 60 && locationLastUpdate.distanceTo(location) < 10)) {	 
        	return;
        }

        // Both values are recorded only when a load actually happens, so the throttle measures
        // from the last load, not from the last callback.
        timeLastUpdate = now;
		locationLastUpdate = location;
		
        loadMessages(latitude, longitude);
        LocationManager.INSTANCE.updateUserLocationForServer();
	}



	/**
	 * Menu Actions
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_home, menu);
	    // Stored so that dispatchKeyEvent can open the overflow item from the hardware menu key.
	    mainMenu = menu;
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = true;
		// On key release, the menu key opens the overflow item and returns true, so super never
		// sees it. The back key is logged and then handled by super as usual. Key-down events
		// always go to super.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				if (mainMenu != null) {
		            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Menu", "Open", "KeyEvent", null).build());
					mainMenu.performIdentifierAction(R.id.overflow_options, 0);
				}
				return consumed;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				EasyTracker.getInstance(this).send(MapBuilder.createEvent("Home", "Back", null, null).build());
			}
		}
		
		consumed = super.dispatchKeyEvent(event);
		
		return consumed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
	    // Each item logs an event and opens its screen. The home icon opens MyMessageActivity, the
	    // same as the my_message item. Unknown ids go to super.
	    switch (item.getItemId()) {
	        case R.id.overflow_options:
	            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Menu", "Open", "Button", null).build());
	        	break;
			case R.id.my_message: {
	            EasyTracker.getInstance(this).send(MapBuilder.createEvent("MyMessage", "Show", null, null).build());
	        	Intent intent = new Intent(HomeActivity.this, MyMessageActivity.class);
	        	startActivity(intent);
	        	break;
			}
			case R.id.settings: {
	            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Setting", "Show", null, null).build());
	        	Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
	        	startActivity(intent);
	        	break;
			}
			case R.id.review: {
	            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Review", "Show", null, null).build());
	        	Intent intent = new Intent(HomeActivity.this, ReviewActivity.class);
	        	startActivity(intent);
	        	break;
			}
			case R.id.about: {
	            EasyTracker.getInstance(this).send(MapBuilder.createEvent("About", "Show", null, null).build());
	        	Intent intent = new Intent(HomeActivity.this, AboutActivity.class);
	        	startActivity(intent);
	        	break;
			}
			case R.id.introduction: {
	            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Introduction", "Show", null, null).build());
	        	Intent intent = new Intent(HomeActivity.this, IntroductionActivity.class);
	        	startActivity(intent);
	        	break;
			}
	        case android.R.id.home: {
	            EasyTracker.getInstance(this).send(MapBuilder.createEvent("MyMessage", "Show", null, null).build());
	        	Intent intent = new Intent(HomeActivity.this, MyMessageActivity.class);
	        	startActivity(intent);
	            break;
			}
			
	        default:
	        	consumed = super.onOptionsItemSelected(item);
	        	break;
	    }
	    return consumed;
	}



    /**
     * Logs the clicked view. It has the public void (View) shape that layout android:onClick
     * handlers need.
     */
    public void onClickAvatar(View v) {
		Log.d(this.getClass().toString(), v.toString());
        v.getParent();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        
        // UserPolicy
        switch (requestCode) {
	        // Acceptance sets the flag, and the onResume that follows creates the user or
	        // registers the device. Refusal sets isFinishing before finish(), so that onResume
	        // does none of that work.
	        case USER_POLICY_PERMISSION_REQUEST_CODE: 
	            if (resultCode == RESULT_OK) {
	                UserPreference.INSTANCE.setUserPolicyPermitted(true);
	            } else {
                    EasyTracker.getInstance(this).send(MapBuilder.createEvent("UserPolicy", "Back", null, null).build());
	                isFinishing = true;
	                finish();
	            }
	        default:
	        	break;
        }
    }
    
    
    /**
     * Infers scroll direction from the first visible row and its top offset. Moving up shows the
     * bottom view and moving down hides it.
     */
    private class CustomScrollListener implements OnScrollListener {

        private int oldTop;
        private int oldFirstVisibleItem;

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            onDetectedListScroll(view, firstVisibleItem);
        }

        private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem) {
            View view = absListView.getChildAt(0);
            // With no child views, as when the list is empty, top is taken as 0.
            int top = (view == null) ? 0 : view.getTop();
     
            // On the same first row, a top that falls from -10 to -40 means the content moved up,
            // which is a downward scroll and hides the bar. An equal top does nothing. When the
            // first row changes, the indices alone decide.
            if (firstVisibleItem == oldFirstVisibleItem) {
                if (top > oldTop) {
                	onUpScrolling();
                } else if (top < oldTop) {
                	onDownScrolling();
                }
            } else {
                if (firstVisibleItem < oldFirstVisibleItem) {
                	onUpScrolling();
                } else {
                	onDownScrolling();
                }
            }        
            
            // Kept for the next call. Both start at 0 before the first scroll event.
            oldTop = top;
            oldFirstVisibleItem = firstVisibleItem;
        }

        private void onUpScrolling() {
            if (! bottomView.isVisible()) {
            	bottomView.show(true);
            }
        }
        
        private void onDownScrolling() {
            if (bottomView.isVisible()) {
            	bottomView.hide(true);
            }
        }
    }

	private void initListViewMessage() {
		// Opens the details screen with the row's map as extras and unchecks the row. The
		// analytics value casts comment_count through int, so the row map must store it as an
		// Integer.
		listViewMessage.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
				ListView lv = (ListView) parent;
	        	Intent intent = new Intent(HomeActivity.this, MessageDetailsActivity.class);
		        @SuppressWarnings("unchecked")
				Map<String, Object> item =  (Map<String, Object>) lv.getItemAtPosition(pos);
		        intent.putExtras(PrimaryMessage.buildItemBundle(item));
		        lv.setItemChecked(pos, false);
	            EasyTracker.getInstance(HomeActivity.this).send(MapBuilder.createEvent("Message", "Show",
	            		PrimaryMessage.gaLabelBuilder(item),
		            	(long)(int)item.get("comment_count")).build());
	        	startActivity(intent);
			}
		});
		
		listViewMessage.setOnItemLongClickListener(new OnItemLongClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				ListView lv = (ListView) parent;
		        Map<String, Object> item =  (Map<String, Object>) lv.getItemAtPosition(pos);
				
				String gaLabel = PrimaryMessage.gaLabelBuilder(item);
	            EasyTracker.getInstance(HomeActivity.this).send(MapBuilder.createEvent("Message", "Prompt", gaLabel, (long)(int)item.get("comment_count")).build());

				// Passes the message id and user id to LongClickHelper. After a successful
				// removal, the list is reloaded at the location of the last accepted update.
				LongClickHelper.onLongClicked((String) item.get("message_id"), null, (String) item.get("user_id"), gaLabel, HomeActivity.this,
						new LongClickHelper.onLongClickedCompleteListener() {			
							@Override
							public void onSuccessRemove() {
								loadMessages(locationLastUpdate.getLatitude(), locationLastUpdate.getLongitude());
							}
						});
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
	}

}
