/*
 * Mutable holder for a message being written, with plain getters and setters. It is made
 * Parcelable by writing its fields in a fixed order and reading them back in the same order.
 * Booleans travel as ints, and the optional location is preceded by a presence flag so that null
 * survives the trip.
 */
package jp.co.lorrivia.cocol.app.writemessage;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * What the user is writing: name, text, avatar, attachment and place. It travels in intents and
 * saved state.
 */
public class MessageParam implements Parcelable {

    private String avatarURL;
    private String userName;
    private String message;
    private Uri imageUri;
    private boolean kitkatGallery;
    private boolean hideLocation;
    /**
     * Null until the first location fix.
     */
    private LatLng latlng;

    public MessageParam() {
    }

    /**
     * The reads must mirror writeToParcel field for field; any change to one side must be made to
     * the other.
     */
    private MessageParam(Parcel in) {
        avatarURL = in.readString();
        userName = in.readString();
        message = in.readString();
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        // 0 reads as false and any other int as true, matching the 1/0 written below.
        kitkatGallery = in.readInt() != 0;
        hideLocation = in.readInt() != 0;
        // A 0 flag leaves latlng null. Otherwise Java evaluates the arguments left to right, so
        // the first double read becomes the latitude, as written.
        if (in.readInt() != 0) {
            latlng = new LatLng(in.readDouble(), in.readDouble());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(avatarURL);
        dest.writeString(userName);
        dest.writeString(message);
        // A null imageUri is written as a null Parcelable and reads back as null.
        dest.writeParcelable(imageUri, flags);
        dest.writeInt(kitkatGallery ? 1 : 0);
        dest.writeInt(hideLocation ? 1 : 0);
        // The flag is written even when latlng is null, so the reader always finds it.
        dest.writeInt(latlng != null ? 1 : 0);
        if (latlng != null) {
            dest.writeDouble(latlng.latitude);
            dest.writeDouble(latlng.longitude);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    /**
     * Android finds this static field by the name CREATOR when rebuilding the object.
     */
    public static final Parcelable.Creator<MessageParam> CREATOR = new Parcelable.Creator<MessageParam>() {
        @Override
        public MessageParam createFromParcel(Parcel in) {
            return new MessageParam(in);
        }

        @Override
        public MessageParam[] newArray(int size) {
            return new MessageParam[size];
        }
    };

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public boolean isKitkatGallery() {
        return kitkatGallery;
    }

    public void setKitkatGallery(boolean kitkatGallery) {
        this.kitkatGallery = kitkatGallery;
    }

    public boolean isHideLocation() {
        return hideLocation;
    }

    public void setHideLocation(boolean hideLocation) {
        this.hideLocation = hideLocation;
    }

    public LatLng getLatlng() {
        return latlng;
    }

    public void setLatlng(LatLng latlng) {
        this.latlng = latlng;
    }
}
