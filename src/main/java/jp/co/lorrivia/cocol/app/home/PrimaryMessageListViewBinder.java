/*
 * Binds three kinds of row view. The user image loads its avatar asynchronously, the attachment
 * icon is shown or hidden, and the life-time bar is animated. Any other view makes setViewValue
 * return false, so SimpleAdapter binds it by default, as with the text views. progressbarWidth is
 * static, shared by every binder and captured once from the first laid-out bar.
 */
package jp.co.lorrivia.cocol.app.home;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.helper.AnimationProgressHelper;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;

public class PrimaryMessageListViewBinder implements SimpleAdapter.ViewBinder {
    private static int progressbarWidth = 0;

    @Override
    public boolean setViewValue(final View view, final Object data, final String textRepresentation) {

        // Returning false hands the view back to SimpleAdapter's own binding.
        if (!isValid(view)) {
            return false;
        }

        switch (view.getId()) {
            case R.id.userImageView:
                bindUserImageView(view, data, textRepresentation);
                break;
            case R.id.attachImageView:
                bindAttachImageView(view, data, textRepresentation);
                break;
            case R.id.lifeTimeView:
                bindLifeTimeView(view, data, textRepresentation);
                break;
        }

        // For the three handled ids, true stops SimpleAdapter from binding them again.
        return true;
    }

    private boolean isValid(View view) {
        int id = view.getId();
        return id == R.id.userImageView
                || id == R.id.attachImageView
                || id == R.id.lifeTimeView;
    }

    private void bindUserImageView(final View view, final Object data, final String textRepresentation) {
        // data must be a Uri. A recycled view remembers its latest avatar, and a late answer for
        // an earlier row's avatar is dropped.
        view.setTag(data);
        AvatarManager.INSTANCE.getAvatarFromURL((Uri) data, new AvatarManager.AvatarManagerCallback() {

            @Override
            public void success(Bitmap avatar) {
                if (data.equals(view.getTag())) {
                    ((ImageView) view).setImageBitmap(avatar);
                }
            }
        });
    }

    private void bindAttachImageView(final View view, final Object data, final String textRepresentation) {
        final ImageView iv = (ImageView) view;
        // Any non-null value shows the same fixed icon; the attached image itself is not loaded
        // here.
        if (data != null) {
            iv.setImageResource(R.drawable.image_icon);

            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

    }

    private void bindLifeTimeView(final View view, final Object data, final String textRepresentation) {
        // A view's width is 0 until it has been laid out. The first positive width is kept for all
        // rows after it.
        if (progressbarWidth == 0 && view.getWidth() > 0) {
            progressbarWidth = view.getWidth();
        }

        // Until some bar has been measured, no animation runs, so rows bound before the first
        // layout show no progress. textRepresentation must parse as an integer, or Integer.valueOf
        // throws NumberFormatException.
        if (progressbarWidth > 0) {
            AnimationProgressHelper.setAnimation(view, Integer.valueOf(textRepresentation), progressbarWidth);
        }
    }
}
