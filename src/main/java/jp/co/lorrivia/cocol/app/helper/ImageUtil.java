/*
 * Static helpers for scaling and rotating bitmaps, reading an image's rotation in degrees, and
 * converting dip to pixels; the private constructor keeps the class from being instantiated.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtil {
	public static Bitmap resizeTo(Bitmap src, float w, float h) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		float widthScale = w / srcWidth;
		float heightScale = h / srcHeight;
		// The smaller scale fits the whole image inside w by h and keeps its aspect ratio. For
		// example, 400x300 into 200x200 gives scales 0.5 and 0.667, so 0.5 wins and the result is
		// 200x150; a box larger than the image scales it up.
		float scale = Math.min(widthScale, heightScale);
		int dstWidth = (int)(srcWidth * scale);
		int dstHeight = (int)(srcHeight * scale);
		return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
	}
	
	public static int getOrientation(Context context, Uri imageUri) {
		// Content URIs read the MediaStore orientation column, and file URIs read the EXIF tag and
		// map it to 90, 180 or 270. Any other case gives 0, including an unreadable file, an empty
		// cursor or another scheme.
		if (imageUri.getScheme().equals("content")) {
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = context.getContentResolver().query(
					imageUri, projection, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						return c.getInt(0);
					}
				} finally {
					c.close();
				}
			}
		} else if (imageUri.getScheme().equals("file")) {
			String filePath = imageUri.getPath();
			ExifInterface exifInterface = null;
			try {
				exifInterface = new ExifInterface(filePath);
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			int exif = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1); 
			switch (exif) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		}
		
		return 0;
	}
	
	public static Bitmap rotateTo(Bitmap bitmap, int rotate) {
		Matrix matrix = new Matrix();  
		matrix.postRotate(rotate);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Returns a new bitmap and leaves the source unchanged.
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
    public static int getDipToPixel(Context ctx, int dip){
        float density = ctx.getResources().getDisplayMetrics().density;
        // The cast truncates: 15 dip at density 1.5 is 22.5, giving 22 px.
        return (int)(dip*density);
    }
    private ImageUtil() {}
}
