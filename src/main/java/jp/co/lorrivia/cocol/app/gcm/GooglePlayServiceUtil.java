package jp.co.lorrivia.cocol.app.gcm;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServiceUtil {

	private static final String TAG = GooglePlayServiceUtil.class.getSimpleName();

	private static ErrorDialogFragment errorFragment;

	/**
	 * Request code given to the error dialog. The activity receives it in onActivityResult after
	 * the user acts on the dialog.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private GooglePlayServiceUtil() {
		// Constructor for static access.
	}

    public static boolean checkPlayServices(FragmentActivity activity) {
        // A missing or finishing activity cannot host a dialog, so the check just reports false.
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "activity == null. checkPlayServices returns false.");
            return false;
        }
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Any code other than SUCCESS returns false, whether or not a dialog is shown.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				// Google Play Services APK を取得/インストールするようユーザに求める
				if (errorFragment != null) {
					// Only one error fragment is kept, and the previous one is dismissed before it
					// is shown again.
					errorFragment.dismiss();
				}
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST);
				if (dialog != null) {
					errorFragment = getErrorDialogFragment();
					// 先に setDialog() し、#show 時に #onCreateDialog でエラーダイアログを返す。
					errorFragment.setDialog(dialog);
					errorFragment.show(activity.getSupportFragmentManager(), "GooglePlayServices error");
				}
			} else {
				// この端末はサポートされていません。
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	public static ErrorDialogFragment getErrorDialogFragment() {
		if (errorFragment == null) {
			errorFragment = new ErrorDialogFragment();
		}
		return errorFragment;
	}

	/**
	 * Wraps a dialog built elsewhere. setDialog must be called before show, because onCreateDialog
	 * returns that dialog as is. A fragment restored by the framework has none, and shows nothing.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog = null;

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (mDialog == null) {
				setShowsDialog(false);
			}
			return mDialog;
		}
	}
}
