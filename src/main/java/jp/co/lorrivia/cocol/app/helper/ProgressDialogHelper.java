/*
 * Shows and hides one non-cancellable progress dialog held in a static field. Both calls post
 * their work with runOnUiThread, so callers may be on any thread. show reuses the existing dialog,
 * even one built for an earlier activity, until hide dismisses it and clears the field. The next
 * show then builds a new dialog for its own activity.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.app.Activity;
import android.app.ProgressDialog;

import jp.co.lorrivia.cocol.app.R;

public class ProgressDialogHelper {
    private static ProgressDialog pd;

    public static void show(final Activity activity) {
        show(activity, activity.getString(R.string.loading));
    }

    public static void show(final Activity activity, final String message) {
        // No dialog is started for a null or finishing activity.
        if (activity!=null && !activity.isFinishing()){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pd == null) {
                        pd = new ProgressDialog(activity);
                    }
                    pd.setCancelable(false);
                    pd.setMessage(message);
                    pd.show();
                }
            });
        }
    }

    public static void hide(final Activity activity) {
        // A finishing activity's dialog is hidden too, or the static field would keep it.
        if (activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pd != null) {
                        try {
                            pd.dismiss();
                        } catch (IllegalArgumentException e) {
                            // The finished activity was destroyed already, and its window with it.
                        }
                    }
                    // The field is cleared even if dismiss threw, so the next show starts over.
                    pd = null;
                }
            });
        }
    }

    public static boolean isHidden(Activity activity) {
        // Reports hidden for a null or finishing activity even if the shared dialog is still on
        // screen.
        return (activity == null) || activity.isFinishing() || pd == null || !pd.isShowing();
    }
}
