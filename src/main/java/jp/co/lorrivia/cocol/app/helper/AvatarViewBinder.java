package jp.co.lorrivia.cocol.app.helper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import jp.co.lorrivia.cocol.app.R;

public class AvatarViewBinder implements SimpleAdapter.ViewBinder {

  @Override
  public boolean setViewValue(final View view, final Object data,
      final String textRepresentation) {
    // Returning false for other views leaves them to SimpleAdapter's default binding.
    if (!isValid(view)) {
      return false;
    }

    final Uri uri = (Uri) data;

    // The image is set later, from cache or network, so true only means the binder took the view.
    // A recycled view remembers its latest avatar, and a late answer for an earlier one is dropped.
    view.setTag(uri);
    AvatarManager.INSTANCE.getAvatarFromURL(uri, new AvatarManager.AvatarManagerCallback() {
      @Override
      public void success(Bitmap bitmap) {
        if (!uri.equals(view.getTag())) {
          return;
        }
        ImageView imageView = (ImageView) view;
        imageView.setImageBitmap(bitmap);
      }
    });

    return true;
  }

  private boolean isValid(View view) {
    int id = view.getId();
    return (id == R.id.userImageView || id == R.id.comment_user_image);
  }
}
