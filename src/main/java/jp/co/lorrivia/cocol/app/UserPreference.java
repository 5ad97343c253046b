/*
 * Loads the user's settings from the private preferences file "User" once, when INSTANCE is first
 * touched, and keeps them in fields. Getters return only those cached fields. Each setter updates
 * its field and then writes the one key through a blocking commit, so the value is stored before
 * the setter returns. Construction reads CocolApplication.getInstance(), so INSTANCE must not be
 * touched before the Application's onCreate has set it. Changes other code makes to the same file
 * after loading are not seen here.
 */
package jp.co.lorrivia.cocol.app;

import android.content.Context;
import android.content.SharedPreferences;

public enum UserPreference {

    INSTANCE;

    private final static String KEY_USER_ID = "UserID";
    private final static String KEY_USER_NAME = "UserName";
    private final static String KEY_AVATAR_URL = "AvatarURL";
    private final static String KEY_USER_POLICY_PERMITTED = "UserPolicyPermitted";

    /**
     * Registration id and the app version code it was saved under; GCMUtil treats the id as
     * missing when the stored version differs from the installed one.
     */
    private final static String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_APP_VERSION = "appVersion";

    private final static String KEY_POSTED_OR_COMMENTED = "postedOrCommented";
    private final static String KEY_REVIEWED = "reviewed";
    private final static String KEY_INTRODUCED = "introduced";
    private final static String KEY_FIRST_LAUNCH = "firstLaunch";
    private final static String KEY_POSTED_MESSAGE_OR_COMMENT = "postedMessageOrComment";

    private SharedPreferences preferences;

    private String userID;
    private String userName;
    private String avatarURL;
    private boolean userPolicyPermitted = false;

    private String registrationId;
    private int registeredVersion;

    private boolean postedOrCommented;
    private boolean reviewed;
    private boolean introduced;
    private boolean firstLaunch;
    private boolean postedMessageOrComment;

    /**
     * Defaults when a key is absent: null for the strings, 0 for the version, false for the flags,
     * except firstLaunch.
     */
    private UserPreference() {
        preferences = CocolApplication.getInstance().getApplicationContext()
                .getSharedPreferences("User", Context.MODE_PRIVATE);

        userID = preferences.getString(KEY_USER_ID, null);
        userName = preferences.getString(KEY_USER_NAME, null);
        avatarURL = preferences.getString(KEY_AVATAR_URL, null);
        userPolicyPermitted = preferences.getBoolean(KEY_USER_POLICY_PERMITTED, false);

        registrationId = preferences.getString(PROPERTY_REG_ID, null);
        // 0 means never stored; it matches no real version code, such as 35, so a stored id
        // without a version reads as missing.
        registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, 0);

        postedOrCommented = preferences.getBoolean(KEY_POSTED_OR_COMMENTED, false);
        reviewed = preferences.getBoolean(KEY_REVIEWED, false);
        introduced = preferences.getBoolean(KEY_INTRODUCED, false);
        // Defaults to true, so a fresh install, or one whose file lacks this key, reads as a first
        // launch until setFirstLaunch(false) is stored.
        firstLaunch = preferences.getBoolean(KEY_FIRST_LAUNCH, true);
        postedMessageOrComment = preferences.getBoolean(KEY_POSTED_MESSAGE_OR_COMMENT, false);
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Passing null to putString removes the key, so setUserID(null) leaves the next load reading
     * null too.
     */
    public void setUserID(String userID) {
        this.userID = userID;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_ID, userID);
        editor.commit();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_NAME, userName);
        editor.commit();
    }

    public String getAvatarUrl() {
        return avatarURL;
    }

    public void setAvatarUrl(String avatarURL) {
        this.avatarURL = avatarURL;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_AVATAR_URL, avatarURL);
        editor.commit();
    }

    /**
     * The Boolean is unboxed into the primitive field first, so a null argument throws
     * NullPointerException before anything is written.
     */
    public void setUserPolicyPermitted(Boolean userPolicyPermitted) {
        this.userPolicyPermitted = userPolicyPermitted;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_USER_POLICY_PERMITTED, userPolicyPermitted);
        editor.commit();
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isUserPolicyPermitted() {
        return userPolicyPermitted;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * GCMUtil.storeRegistrationId calls this and then setRegisteredVersion, so the pair is written
     * as two separate commits.
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.commit();
    }

    public int getRegisteredVersion() {
        return registeredVersion;
    }

    public void setRegisteredVersion(int registeredVersion) {
        this.registeredVersion = registeredVersion;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PROPERTY_APP_VERSION, registeredVersion);
        editor.commit();
    }

    public void setPostedOrCommented(Boolean postedOrCommented) {
        this.postedOrCommented = postedOrCommented;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_POSTED_OR_COMMENTED, postedOrCommented);
        editor.commit();
    }

    public Boolean isPostedOrCommented() {
        return postedOrCommented;
    }

    public void setReviewed(Boolean reviewed) {
        this.reviewed = reviewed;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_REVIEWED, reviewed);
        editor.commit();
    }

    public Boolean isReviewed() {
        return reviewed;
    }

    public void setIntroduced(Boolean introduced) {
        this.introduced = introduced;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_INTRODUCED, introduced);
        editor.commit();
    }

    public Boolean isIntroduced() {
        return introduced;
    }

    /**
     * Each flag setter below follows the same pattern: the cached field changes and the key is
     * committed at once.
     */
    public void setFirstLaunch(Boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_FIRST_LAUNCH, firstLaunch);
        editor.commit();
    }

    public Boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setPostedMessageOrComment(Boolean postedMessageOrComment) {
        this.postedMessageOrComment = postedMessageOrComment;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_POSTED_MESSAGE_OR_COMMENT, postedMessageOrComment);
        editor.commit();
    }

    /**
     * Like the other boolean getters, returns the value cached at load or from the last setter,
     * without reading the file again.
     */
    public Boolean isPostedMessageOrComment() {
        return postedMessageOrComment;
    }


}
