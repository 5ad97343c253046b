/*
 * Builds a map marker for a message, with an icon made of the balloon bitmap, the sender's avatar
 * scaled inside it and, when a name exists, the name centred over it. addAvatarToMap sets position
 * and snippet at once, then asks AvatarManager for the avatar. Only its success callback composes
 * the icon through makeMarkerIcon and adds the marker, so the marker appears once the avatar has
 * arrived.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.co.lorrivia.cocol.app.models.PrimaryMessage;

public class MapMarkerHelper {
    public static void addAvatarToMap(final Context appContext, final GoogleMap googleMap, PrimaryMessage message, final Bitmap balloon) {
        final MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(message.messageLatitude, message.messageLongitude));
        // The snippet carries the message id, tying the marker back to its message.
        options.snippet(message.messageId);

        final String name = message.getUserName();

        AvatarManager.INSTANCE.getAvatarFromURL(message.getUserImageURL(), new AvatarManager.AvatarManagerCallback() {

            @Override
            public void success(Bitmap avatar) {
                options.icon(makeMarkerIcon(appContext, balloon, avatar, name));
                googleMap.addMarker(options);
            }
        });
    }

    private static BitmapDescriptor makeMarkerIcon(Context appContext, Bitmap balloon, Bitmap avatar, String name) {
        // The result has exactly the balloon's size, so the balloon bitmap sets the marker's
        // dimensions.
        Bitmap markerImage = Bitmap.createBitmap(balloon.getWidth(), balloon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerImage);
        canvas.drawBitmap(balloon, 0, 0, null);
        Rect src = new Rect(0, 0, avatar.getWidth(), avatar.getHeight());
        // The insets scale with the balloon. For a balloon 80 wide and 100 high, baseSize is 10,
        // so the avatar fills (10, 3) to (70, 83), leaving 17 pixels free at the bottom.
        int baseSize = (int) (balloon.getHeight() * 0.1);
        Rect dst = new Rect(baseSize, (int) (baseSize * 0.3),
                balloon.getWidth() - baseSize, (int) (balloon.getHeight() - baseSize * 1.7));
        canvas.drawBitmap(avatar, src, dst, null);

        if (name != null) {
            Rect bounds = new Rect(0, 0, balloon.getWidth(), balloon.getHeight());
            final Paint paint = new Paint();
            paint.setTextSize(ImageUtil.getDipToPixel(appContext, 10));
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setShadowLayer(2, 2, 2, Color.WHITE);

            // textBound starts as the whole balloon. Its right and bottom are overwritten with the
            // text width and height, then left and top shift by half the spare space, which
            // centres the box. Drawing at top minus ascent (ascent is negative) puts the glyph
            // tops at the box's top.
            RectF textBound = new RectF(bounds);
            textBound.right = paint.measureText(name, 0, name.length());
            textBound.bottom = paint.descent() - paint.ascent();
            textBound.left += (bounds.width() - textBound.right) / 2.0f;
            textBound.top += (bounds.height() - textBound.bottom) / 2.0f;
            canvas.drawText(name, textBound.left, textBound.top - paint.ascent(), paint);
        }

        return BitmapDescriptorFactory.fromBitmap(markerImage);
    }
}
