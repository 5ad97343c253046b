/*
 * Composes and posts a new message with a name, text, avatar, optional photo and a map location. A
 * MessageParam instance carries the draft's avatar URL, location, hide-location flag and attached
 * image URI. It is restored from the saved state bundle in onCreate, handed to
 * SelectAvatarActivity, and written back in onSaveInstanceState. Text edits and avatar selection
 * recompute canPost and invalidate the options menu, whose post item is enabled from that flag in
 * onPrepareOptionsMenu. updateLocation, map taps and the visibility toggle change the coordinates
 * or flag in param, and postMessage sends them with the text and an optional JPEG through the REST
 * service, then reports the outcome and starts HomeActivity on success.
 */
package jp.co.lorrivia.cocol.app.writemessage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.DeviceManager;
import jp.co.lorrivia.cocol.app.helper.ImageUtil;
import jp.co.lorrivia.cocol.app.helper.KeyboardHideHelper;
import jp.co.lorrivia.cocol.app.helper.LocationManager;
import jp.co.lorrivia.cocol.app.helper.PostedAfterHelper;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.home.HomeActivity;
import jp.co.lorrivia.cocol.app.models.PrimaryMessage;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Acts as its own listener for location updates, the location toggle, map taps, the attach button
 * and both text fields, so all of those callbacks below share the fields of this instance.
 */
public class WriteMessageActivity extends Activity implements LocationManager.Observer,
        CompoundButton.OnCheckedChangeListener, GoogleMap.OnMapClickListener, View.OnClickListener, TextWatcher {
    private static final String TAG = WriteMessageActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so these three
     * and SELECT_AVATAR_REQUEST_CODE must stay distinct. Code 4 marks a document picked with
     * ACTION_OPEN_DOCUMENT, which changes how setAttachImageBitmap resolves the file path.
     */
    private static final int INTENT_REQUEST_CODE_SELECT_IMAGE = 2;
    private static final int INTENT_REQUEST_CODE_CAPTURE_IMAGE = 3;
    private static final int INTENT_REQUEST_CODE_SELECT_IMAGE_KITKAT = 4;

    private ImageView imageViewAvatar;

    private static final int SELECT_AVATAR_REQUEST_CODE = 1;
    /**
     * Zoom used whenever the camera is centered on the draft location; it equals the upper bound
     * of the clamp in the camera change listener, so a centered map is already at maximum zoom.
     */
    private static final int MAP_ZOOM_LEVEL = 17;
    private EditText editTextName;
    private EditText editTextMessage;
    private GoogleMap googleMap;
    /**
     * Created on the first non-null location in updateLocation; until then map taps change only
     * param.
     */
    private Marker marker;
    private MapFragment mapFragment;
    private ToggleButton locationSwitch;
    /**
     * Draft state that must survive recreation; the text fields are copied into it only in
     * onSaveInstanceState, so between saves the EditTexts, not param, hold the current text.
     */
    private MessageParam param;
    private ImageView attachImageView;
    /**
     * Downscaled and rotated photo to upload; null means no attachment, which selects the
     * text-only request in postMessage.
     */
    private Bitmap attachImageBitmap;
    private MenuItem menuItemPost;
    /**
     * Cached result of updateOptionsMenu, read by onPrepareOptionsMenu to enable the post action.
     */
    private boolean canPost;

    /**
     * 必須項目が入力されているかどうかの判定
     */
    private void updateOptionsMenu() {
        // Name and message lengths are summed, so either field being non-empty is enough, while
        // the avatar URL must be set. Example: name "" and message "hi" give length 2, and with an
        // avatar URL canPost becomes true; with no avatar it stays false whatever is typed.
        // Callers that run after the menu exists follow this with invalidateOptionsMenu so the
        // menu picks up the new value.
        int length = editTextName.getText().length();
        length += editTextMessage.getText().length();
        String uriString = param.getAvatarURL();
        canPost = uriString != null && length > 0;
    }

    private KeyboardHideHelper keyboardHideHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the soft keyboard on entry, matching the focus request at the end of onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_write_message);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // A restored bundle keeps the draft across recreation; a fresh draft starts from the user
        // name and avatar URL stored in UserPreference.
        if (savedInstanceState != null) {
            param = savedInstanceState.getParcelable("MessageParam");
        } else {
            param = new MessageParam();

            String uriString = UserPreference.INSTANCE.getAvatarUrl();
            param.setAvatarURL(uriString);
            param.setUserName(UserPreference.INSTANCE.getUserName());
        }

        imageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
        if (param.getAvatarURL() != null) {
            // The avatar bitmap arrives in a callback; on success the placeholder and pen icons
            // are hidden and the pen gets a fade-out starting after 2000 ms and lasting 500 ms.
            // Without an avatar URL the empty placeholder is shown instead.
            AvatarManager.INSTANCE.getAvatarFromURL(Uri.parse(param.getAvatarURL()), new AvatarManager.AvatarManagerCallback() {
                @Override
                public void success(Bitmap bitmap) {
                    imageViewAvatar.setImageBitmap(bitmap);
                    ImageView emptyView = (ImageView) findViewById(R.id.imageViewEmptyAvatar);
                    emptyView.setVisibility(View.INVISIBLE);
                    ImageView pen = (ImageView) findViewById(R.id.imageViewPen);
                    pen.setVisibility(View.INVISIBLE);
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setInterpolator(new AccelerateInterpolator(1.0f));
                    anim.setStartOffset(2000);
                    anim.setDuration(500);
                    pen.startAnimation(anim);
                }
            });
        } else {
            ImageView emptyView = (ImageView) findViewById(R.id.imageViewEmptyAvatar);
            emptyView.setVisibility(View.VISIBLE);
            ImageView pen = (ImageView) findViewById(R.id.imageViewPen);
            pen.setVisibility(View.INVISIBLE);
        }

        // The button overlays the avatar; it shows the select-avatar label only while no avatar is
        // chosen, and its text is cleared again in onActivityResult after a selection.
        Button avatarButton = (Button) findViewById(R.id.button);
        if (param.getAvatarURL() == null) {
            avatarButton.setText(R.string.select_avatar);
        } else {
            avatarButton.setText("");
        }

        editTextName = (EditText) findViewById(R.id.editTextName);

        editTextName.setText(param.getUserName());

        editTextMessage = (EditText) findViewById(R.id.editTextMessage);

        editTextMessage.setText(param.getMessage());

        // Listeners are attached after setText, so filling the fields from param does not trigger
        // onTextChanged; canPost is computed once explicitly instead.
        editTextName.addTextChangedListener(this);
        editTextMessage.addTextChangedListener(this);

        updateOptionsMenu();

        ImageButton attachImageButton = (ImageButton) findViewById(R.id.attachImageButton);
        attachImageButton.setOnClickListener(this);

        attachImageView = (ImageView) findViewById(R.id.attachImageView);
        // The bitmap field is not put in the bundle, so a restored draft with an image URI decodes
        // the attachment again from that URI. If decoding fails, attachImageBitmap stays null and
        // the view gets no image.
        if (param.getImageUri() != null) {
            setAttachImageBitmap(param.getImageUri(), param.isKitkatGallery());
            attachImageView.setImageBitmap(attachImageBitmap);
        }

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        locationSwitch = (ToggleButton) findViewById(R.id.locationSwitch);
        // The listener is registered before setChecked, so when the restored state differs from
        // the button's current state onCheckedChanged runs here, sending its analytics event and
        // attaching or detaching the location observer. Checked means the location is shown, the
        // inverse of param's hide flag.
        locationSwitch.setOnCheckedChangeListener(this);
        locationSwitch.setChecked(!param.isHideLocation());
        View mapView = mapFragment.getView();
        googleMap = mapFragment.getMap();
        // Visibility and the initial camera position are applied only when the fragment has a
        // view; the camera is centered on param's stored location at MAP_ZOOM_LEVEL.
        if (mapView != null) {
            if (param.isHideLocation()) {
                mapView.setVisibility(View.GONE);
            } else {
                mapView.setVisibility(View.VISIBLE);
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(param.getLatlng(), MAP_ZOOM_LEVEL);
            googleMap.moveCamera(cameraUpdate);
        }

        googleMap.setMyLocationEnabled(true);

        // Scrolling, rotation and the built-in location button are off, so the user cannot pan;
        // location changes come only from taps in onMapClick and from updateLocation, while pinch
        // zoom stays available within the clamp below.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);

        googleMap.setOnMapClickListener(this);

        // Seeds the location from the last known fix, which may be null; in that case
        // updateLocation only checks whether location services are enabled.
        updateLocation(LocationManager.INSTANCE.getLastLocation());

        // Returning true consumes marker taps, so the map's default reaction to a marker click
        // does not run.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Keeps zoom within 15 to 17: a pinch to 18.3 animates back to 17, one to 14.2
                // animates to 15. Values already in range cause no camera change, so the listener
                // does not keep re-triggering itself.
                if (cameraPosition.zoom > 17) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(17));   //maximum
                } else if (cameraPosition.zoom < 15) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));     //minimum
                }


            }
        });


        keyboardHideHelper = new KeyboardHideHelper(this);
        keyboardHideHelper.setupUI(findViewById(R.id.parent));

        // Focus goes to the first field that still needs input: an empty name field gets it,
        // otherwise the message field does.
        if (editTextName.getText() == null || editTextName.getText().length() == 0) {
            editTextName.requestFocus();
        } else {
            editTextMessage.requestFocus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics activity tracking is started here and stopped in onStop, so the two calls stay
        // paired.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is attached only while the switch is off (location hidden);
        // onCheckedChanged applies the same rule when the switch flips, and onPause always
        // detaches, so each resume re-establishes the registration.
        if (!locationSwitch.isChecked()) {
            LocationManager.INSTANCE.attach(this);
        }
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
        getMenuInflater().inflate(R.menu.write_message, menu);
        // Kept so onPrepareOptionsMenu can enable or disable the post action; the menu is inflated
        // before it is prepared, so the field is set by then.
        menuItemPost = menu.findItem(R.id.action_cocol);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuItemPost.setEnabled(canPost);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean flag = true;
        switch (item.getItemId()) {
            // Up navigation sends a cancel event and leaves without storing the draft.
            case android.R.id.home: {
                EasyTracker.getInstance(this).send(MapBuilder.
                                createEvent("WriteMessage", "Cancel", null, null).
                                build()
                );
                NavUtils.navigateUpFromSameTask(this);
                break;
            }
            case R.id.action_cocol: {
                // Until the first successful post sets this flag in postMessage's success
                // callback, the user must accept the location agreement dialog: OK dismisses it
                // and posts, Cancel only dismisses. Later taps post directly.
                if (UserPreference.INSTANCE.isPostedMessageOrComment()) {
                    postMessage();
                } else {
                    DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            postMessage();
                        }
                    };

                    DialogInterface.OnClickListener cancelButtonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    AlertDialogHelper.showAlert(this, getString(R.string.location_agreement_title),
                            getString(R.string.location_agreement_message),
                            null,
                            okButtonClickListener,
                            cancelButtonClickListener
                    );
                }
                break;
            }
            default: {
                // Unhandled items fall through to the framework's handling.
                flag = super.onOptionsItemSelected(item);
                break;
            }


        }
        return flag;
    }

    public void onSelectAvatar(View view) {
        EasyTracker.getInstance(this).send(MapBuilder.
                        createEvent("Avatar", "Show", null, null).
                        build()
        );
        // The draft itself is passed along under the same key used for the saved state; the chosen
        // avatar id comes back through onActivityResult with SELECT_AVATAR_REQUEST_CODE.
        Intent intent = new Intent(this, SelectAvatarActivity.class);
        intent.putExtra("MessageParam", param);
        startActivityForResult(intent, SELECT_AVATAR_REQUEST_CODE);
    }

    /**
     * Decodes the image at imageUri into a bitmap bounded by the display's longer side, corrects
     * its rotation and stores it in attachImageBitmap. On any exception or a failed decode it
     * returns early and leaves the field as it was. isKitkatGallery selects how a content URI is
     * turned into a file path.
     */
    private void setAttachImageBitmap(final Uri imageUri, boolean isKitkatGallery) {
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        disp.getMetrics(displayMetrics);
        Point size = new Point();
        disp.getSize(size);
        Log.d(WriteMessageActivity.TAG, "display size=" + size);

        int size_resized;
        // The longer display side bounds both dimensions, so the result fits a square of that size
        // whatever the device orientation; a 1080x1920 display gives 1920.
        if (size.x > size.y) {
            size_resized = size.x;
        } else {
            size_resized = size.y;
        }

        Log.d(WriteMessageActivity.TAG, "max picture size=" + size_resized);
        Bitmap originalImage;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPurgeable = true;
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            // The first decode only fills outWidth and outHeight without allocating pixels; the
            // same options object is then reused for the real decode with a sample size.
            o.inJustDecodeBounds = true;

            String strImagePath = null;

            // The file path is used only for the bounds pass. File URIs carry it directly; a
            // document-picker content URI has a document id whose part after the colon is used as
            // the MediaStore _ID to look up the DATA column; other content URIs are queried for
            // DATA directly. Any other scheme falls back to the URI path.
            String scheme = imageUri.getScheme();
            if ("file".equals(scheme)) {
                strImagePath = imageUri.getPath();
            } else if ("content".equals(scheme)) {
                if (isKitkatGallery) {
                    String imageId = DocumentsContract.getDocumentId(imageUri);
                    String[] column = {MediaStore.Images.Media.DATA};
                    // Image ID を条件に画像データのレコードを検索
                    String sel = MediaStore.Images.Media._ID + "=?";
                    Cursor cursor = getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column,
                                    sel,
                                    new String[]{imageId.split(":")[1]},
                                    null);
                    cursor.moveToFirst();
                    strImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();
                } else {
                    Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);
                    cursor.moveToFirst();
                    strImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    cursor.close();
                }
            } else {
                strImagePath = imageUri.getPath();
            }


            BitmapFactory.decodeFile(strImagePath, o);

            // Sample size is the density-scaled image side over the display limit, rounded, plus
            // one, so it is at least 1. Example: a 4000x3000 photo, scaledDensity 2.0 and limit
            // 1920 give round(8000/1920)+1 = 5 and round(6000/1920)+1 = 4, so the larger value 5
            // is used.
            int scaleX = Math.round(o.outWidth * displayMetrics.scaledDensity / size_resized) + 1;
            int scaleY = Math.round(o.outHeight * displayMetrics.scaledDensity / size_resized) + 1;
            int size_inSampleSize = Math.max(scaleX, scaleY);

            o.inJustDecodeBounds = false;
            o.inSampleSize = size_inSampleSize;


            // The pixel decode reads through the content resolver from the URI itself, not from
            // the resolved path, and the stream is closed right after.
            InputStream is = getContentResolver().openInputStream(
                    imageUri);
            originalImage = BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1), o);
            is.close();

            if (originalImage == null) {
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        // Sampling reduces the decode only by an integer factor; resizeTo is then asked to fit the
        // result within size_resized on both sides. The rotation angle is read for the original
        // URI and applied to the resized bitmap.
        Bitmap resizedImage = ImageUtil.resizeTo(originalImage, size_resized, size_resized);


        // リサイズ後のオブジェクトが前と違う場所なら、前のオブジェクトを解放する
        if (originalImage != resizedImage && !originalImage.isRecycled()) {
            originalImage.recycle();
        }

        int rotate = ImageUtil.getOrientation(this.getApplicationContext(), imageUri);
        Bitmap rotatedImage = ImageUtil.rotateTo(resizedImage, rotate);


        // 回転後のオブジェクトが前と違う場所なら、回転前のオブジェクトを解放する
        if (resizedImage != rotatedImage && !resizedImage.isRecycled()) {
            resizedImage.recycle();
        }

        attachImageBitmap = rotatedImage;
    }

    /**
     * Sends the draft as a new message. It runs only when ProgressDialogHelper.isHidden reports
     * true; show is called before the request and hide in both callbacks, so a tap during a
     * pending request does nothing. A draft with no location shows the location alert instead of
     * posting.
     */
    public void postMessage() {

        if (ProgressDialogHelper.isHidden(this)) {
            if (param.getLatlng() == null) {
                LocationManager.INSTANCE.showLocationAlertDialog(this);
            } else {
                ProgressDialogHelper.show(this);


                CocolService cocolService = RESTManager.INSTANCE.cocolService();

                String userName = editTextName.getText().toString();
                String message = editTextMessage.getText().toString();

                // The version string stays empty if the package lookup fails; the request is still
                // sent.
                String appVer = "";
                try {
                    PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
                    appVer = "Android/" + packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                // Builds an analytics label describing which parts the post has, e.g.
                // "name=yes&message=no&attachment=yes&hide_location=no"; the event value is the
                // message length.
                StringBuilder gaEventLabel = new StringBuilder("");
                if (userName.length() > 0) {
                    gaEventLabel.append("name=yes");
                } else {
                    gaEventLabel.append("name=no");
                }
                gaEventLabel.append("&");
                if (message.length() > 0) {
                    gaEventLabel.append("message=yes");
                } else {
                    gaEventLabel.append("message=no");
                }
                gaEventLabel.append("&");
                if (attachImageBitmap != null) {
                    gaEventLabel.append("attachment=yes");
                } else {
                    gaEventLabel.append("attachment=no");
                }
                gaEventLabel.append("&");
                if (param.isHideLocation()) {
                    gaEventLabel.append("hide_location=yes");
                } else {
                    gaEventLabel.append("hide_location=no");
                }

                EasyTracker.getInstance(this).send(MapBuilder.
                                createEvent("Message", "Post", gaEventLabel.toString(), (long) message.length()).
                                build()
                );

                // Both outcomes hide the progress dialog first. On success the home screen is
                // started with REFRESH set and the activities above it cleared, the first-post
                // flag is set so the agreement dialog is skipped next time, and
                // PostedAfterHelper.JumpPage runs.
                Callback<PrimaryMessage> callback = new Callback<PrimaryMessage>() {
                    @Override
                    public void success(PrimaryMessage primaryMessage, Response response) {
                        EasyTracker.getInstance(WriteMessageActivity.this).send(MapBuilder.
                                        createEvent("Message", "Posted", null, null).
                                        build()
                        );
                        ProgressDialogHelper.hide(WriteMessageActivity.this);
                        Toast.makeText(WriteMessageActivity.this, R.string.posted_message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(WriteMessageActivity.this, HomeActivity.class);
                        intent.putExtra("REFRESH", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        UserPreference.INSTANCE.setPostedMessageOrComment(true);
                        PostedAfterHelper.JumpPage(WriteMessageActivity.this);

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        EasyTracker.getInstance(WriteMessageActivity.this).send(MapBuilder.
                                        createEvent("Message", "FailedToPost", null, null).
                                        build()
                        );
                        ProgressDialogHelper.hide(WriteMessageActivity.this);

                        // Failures are split three ways: a network timeout gives a short toast,
                        // any other network error an alert dialog, and a non-network error, such
                        // as an HTTP error status, the server error toast.
                        if (error.isNetworkError()) {
                            if (error.getCause() instanceof SocketTimeoutException) {
                                Toast.makeText(WriteMessageActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
                            } else {
                                AlertDialogHelper.showAlert(WriteMessageActivity.this,
                                        getString(R.string.error_dialog_title),
                                        getString(R.string.offline_error_simple_message),
                                        getString(R.string.ok),
                                        false,
                                        true,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AlertDialogHelper.dismiss();
                                            }
                                        });
                            }
                        } else {
                            Toast.makeText(WriteMessageActivity.this, getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();

                        }
                        Log.e(getClass().toString(), "post error", error);
                    }
                };

                // The same latitude and longitude are passed twice, in two argument pairs. Without
                // an attachment the plain request is used; otherwise the bitmap is JPEG-compressed
                // at quality 80 and sent with type image/jpeg and file name upload.jpg.
                if (attachImageBitmap == null) {

                    cocolService.createPrimaryMessages(UserPreference.INSTANCE.getUserID(),
                            param.getAvatarURL(),
                            userName,
                            param.getLatlng().latitude, param.getLatlng().longitude,
                            param.getLatlng().latitude, param.getLatlng().longitude,
                            message,
                            appVer,
                            DeviceManager.INSTANCE.getDeviceInfo(),
                            param.isHideLocation(),
                            callback);
                } else {

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    attachImageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    byte[] bitmapByte = byteArrayOutputStream.toByteArray();
                    TypedByteArray typedByteArray = new TypedByteArray("image/jpeg", bitmapByte) {
                        @Override
                        public String fileName() {
                            return "upload.jpg";
                        }
                    };


                    cocolService.createPrimaryMessagesWithImage(UserPreference.INSTANCE.getUserID(),
                            param.getAvatarURL(),
                            userName,
                            param.getLatlng().latitude, param.getLatlng().longitude,
                            param.getLatlng().latitude, param.getLatlng().longitude,
                            message,
                            appVer,
                            DeviceManager.INSTANCE.getDeviceInfo(),
                            param.isHideLocation(),
                            typedByteArray,
                            callback);

                }

                // The name and avatar are stored as soon as the request is dispatched, before its
                // result, so a failed post still updates the defaults used for the next fresh
                // draft.
                UserPreference.INSTANCE.setUserName(userName);
                UserPreference.INSTANCE.setAvatarUrl(param.getAvatarURL());
            }

        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A missing avatarid extra yields 0. The URL built from the id is stored in param
            // before the bitmap arrives, then canPost is recomputed and the menu invalidated so
            // the post action reflects the new avatar.
            case SELECT_AVATAR_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    int avatarID = data.getIntExtra("avatarid", 0);
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("Avatar", "SelectedUnlock", String.valueOf(avatarID), null).
                                    build()
                    );
                    param.setAvatarURL(AvatarManager.INSTANCE.urlStringWithAvatarID(avatarID));
                    AvatarManager.INSTANCE.getAvatarFromID(avatarID, new AvatarManager.AvatarManagerCallback() {
                        @Override
                        public void success(Bitmap bitmap) {

                            imageViewAvatar.setImageBitmap(bitmap);
                            ImageView emptyView = (ImageView) findViewById(R.id.imageViewEmptyAvatar);
                            emptyView.setVisibility(View.INVISIBLE);
                            ImageView pen = (ImageView) findViewById(R.id.imageViewPen);
                            pen.setVisibility(View.INVISIBLE);
                            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setInterpolator(new AccelerateInterpolator(1.0f));
                            anim.setStartOffset(2000);
                            anim.setDuration(500);
                            pen.startAnimation(anim);
                        }
                    });

                    Button avatarButton = (Button) findViewById(R.id.button);
                    avatarButton.setText("");
                    updateOptionsMenu();
                    invalidateOptionsMenu();
                } else {
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("Avatar", "CencelledToSelect", null, null).
                                    build()
                    );
                }
                break;

            case INTENT_REQUEST_CODE_SELECT_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("Attachment", "Selected", null, null).
                                    build()
                    );
                    // A picker result is decoded immediately; the KitKat flag is false here, so
                    // the path lookup queries the returned URI for its DATA column.
                    Uri selectImageUri = data.getData();
                    param.setImageUri(selectImageUri);
                    param.setKitkatGallery(false);
                    setAttachImageBitmap(selectImageUri, param.isKitkatGallery());
                    attachImageView.setImageBitmap(attachImageBitmap);
                } else {
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("Attachment", "CancelledToSelect", null, null).
                                    build()
                    );
                }
                break;

            case INTENT_REQUEST_CODE_CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("Attachment", "Taken", null, null).
                                    build()
                    );
                    // The camera was asked to write to ImageFileContentProvider.CONTENT_URI; the
                    // photo is read back from the file named ImageFileContentProvider.FILE_NAME in
                    // the app's files directory, and nothing changes if that file does not exist.
                    // Its file URI then takes the file-scheme path in setAttachImageBitmap.
                    File file = new File(getFilesDir(), ImageFileContentProvider.FILE_NAME);

                    if (file.exists()) {
                        param.setImageUri(Uri.fromFile(file));
                        param.setKitkatGallery(false);
                        setAttachImageBitmap(param.getImageUri(), param.isKitkatGallery());
                        attachImageView.setImageBitmap(attachImageBitmap);
                    }
                } else {
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("Attachment", "CancelledToTake", null, null).
                                    build()
                    );
                }

                break;

            case INTENT_REQUEST_CODE_SELECT_IMAGE_KITKAT:
                if (resultCode == Activity.RESULT_OK) {
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("Attachment", "Selected", null, null).
                                    build()
                    );
                    // Document picker result; setting the flag to true makes setAttachImageBitmap
                    // resolve the path through the document id.
                    Uri selectImageUri = data.getData();
                    param.setImageUri(selectImageUri);
                    param.setKitkatGallery(true);
                    setAttachImageBitmap(selectImageUri, param.isKitkatGallery());
                    attachImageView.setImageBitmap(attachImageBitmap);
                } else {
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("Attachment", "CancelledToSelect", null, null).
                                    build()
                    );
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void updateLocation(Location loc) {

        // A null location triggers the alert only when location services are off; param and the
        // map are left unchanged.
        if (loc == null) {
            if (!LocationManager.INSTANCE.isEnabledLocationService(this)) {
                LocationManager.INSTANCE.showLocationAlertDialog(this);
            }
        }

        // A location replaces the draft's coordinates and recenters the map; the marker is created
        // only on the first one, and later ones do not move it, while onMapClick does.
        if (loc != null) {
            LocationManager.INSTANCE.updateUserLocationForServer();
            param.setLatlng(new LatLng(loc.getLatitude(), loc.getLongitude()));
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(param.getLatlng(), MAP_ZOOM_LEVEL);
            googleMap.animateCamera(cameraUpdate);

            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(param.getLatlng());
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin4);
                markerOptions.icon(icon);
                marker = googleMap.addMarker(markerOptions);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {

        EasyTracker.getInstance(this).send(MapBuilder.
                        createEvent("Map", isChecked ? "Show" : "Hide", null, null).
                        build()
        );

        // Checked means show, so the hide flag is the inverse. The keyboard is dismissed whenever
        // the switch changes, then the observer is detached while the map is shown and attached
        // while it is hidden, the same rule onResume uses.
        param.setHideLocation(!isChecked);
        View mapView = mapFragment.getView();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mapView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (isChecked) {
            LocationManager.INSTANCE.detach(this);
            if (mapView != null) {
                mapView.setVisibility(View.VISIBLE);
            }
        } else {
            LocationManager.INSTANCE.attach(this);
            if (mapView != null) {
                mapView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMapClick(LatLng point) {

        EasyTracker.getInstance(this).send(MapBuilder.
                        createEvent("Message", "ChangeLocation", null, null).
                        build()
        );
        // Taps set the posted location directly; scroll gestures are off, so the camera does not
        // follow the tap.
        param.setLatlng(point);
        // The marker exists once updateLocation had a first location fix.
        if (marker != null) {
            marker.setPosition(point);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.attachImageButton) {
            //Show AlertDialog.

            EasyTracker.getInstance(this).send(MapBuilder.
                            createEvent("Attachment", "Prompt", null, null).
                            build()
            );

            // The chooser items are handled by index: 0 launches the camera with its output
            // pointed at ImageFileContentProvider.CONTENT_URI, 1 opens an image picker.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.attach_image));

            String[] items = {getString(R.string.take_photo), getString(R.string.select_image)};
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) {
                        EasyTracker.getInstance(WriteMessageActivity.this).send(MapBuilder.
                                        createEvent("Attachment", "Take", null, null).
                                        build()
                        );
                        Dialog objDialog = (Dialog) dialog;
                        System.out.println(objDialog.getCurrentFocus());

                        Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        take.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);
                        startActivityForResult(take, INTENT_REQUEST_CODE_CAPTURE_IMAGE);
                    } else if (which == 1) {
                        EasyTracker.getInstance(WriteMessageActivity.this).send(MapBuilder.
                                        createEvent("Attachment", "Select", null, null).
                                        build()
                        );


                        // Before KitKat a GET_CONTENT picker returns with
                        // INTENT_REQUEST_CODE_SELECT_IMAGE; from KitKat on ACTION_OPEN_DOCUMENT
                        // returns with INTENT_REQUEST_CODE_SELECT_IMAGE_KITKAT, whose document URI
                        // needs the other path lookup.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Intent intentGallery = new Intent(Intent.ACTION_PICK);
                            intentGallery.setType("image/*");
                            intentGallery.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intentGallery, INTENT_REQUEST_CODE_SELECT_IMAGE);
                        } else {
                            Intent intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
                            intentGallery.setType("image/*");
                            startActivityForResult(intentGallery, INTENT_REQUEST_CODE_SELECT_IMAGE_KITKAT);
                        }


                    }
                }
            });

            // Back or an outside touch cancels the dialog, which only sends an analytics event;
            // the cancel listener is set after show and still applies to a later cancel.
            alertDialogBuilder.setCancelable(true);

            // Show AlertDialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    EasyTracker.getInstance(WriteMessageActivity.this).send(MapBuilder.
                                    createEvent("Attachment", "Cancel", null, null).
                                    build()
                    );
                }
            });

            AlertDialogHelper.changeColor(this, alertDialog);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text fields are copied into param only here, so the bundle holds the typed text that
        // onCreate puts back into the fields.
        param.setUserName(editTextName.getText().toString());
        param.setMessage(editTextMessage.getText().toString());
        outState.putParcelable("MessageParam", param);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke recomputes canPost and invalidates the menu so onPrepareOptionsMenu
        // enables or disables the post action.
        updateOptionsMenu();
        invalidateOptionsMenu();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of Back is logged; every event is still passed to the default handling,
        // so Back keeps its normal behavior.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    EasyTracker.getInstance(this).send(MapBuilder.
                                    createEvent("WriteMessage", "Back", null, null).
                                    build()
                    );
                    break;
                default:
                    break;
            }

        }
        return super.dispatchKeyEvent(event);
    }
}
