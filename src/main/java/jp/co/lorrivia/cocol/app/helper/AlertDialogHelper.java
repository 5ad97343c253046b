/*
 * Builds and shows AlertDialogs for an Activity, then restyles the title divider, buttons and list
 * rows of the shown dialog through changeColor. When a Retrofit error reports a network failure, a
 * network-error text replaces the caller's message. The three showAlert overloads differ in their
 * buttons and cancel behavior. Only the eight-argument one keeps its dialog in the static dlg
 * field: it refuses to open a second one while that dialog is showing, and dismiss clears the
 * field. Each overload returns without effect when the activity is null or finishing.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.net.SocketTimeoutException;

import jp.co.lorrivia.cocol.app.R;

import retrofit.RetrofitError;

public class AlertDialogHelper {

	private static final String TAG = AlertDialogHelper.class.getSimpleName();

	/**
	 * Set only by the eight-argument showAlert. The other overloads neither check nor set it, so
	 * they are never blocked by it and dismiss does not close them.
	 */
	private static AlertDialog dlg;

	/**
	 * Single-button alert. The OK button appears only when a listener is given, and any network
	 * error, timeouts included, shows the offline text.
	 */
	public static void showAlert(final Activity activity, final String title, final String message,
			final RetrofitError e, final DialogInterface.OnClickListener listener) {
		// A request for an activity that is gone or closing is dropped, and the caller gets no
		// signal.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		if (e != null && e.isNetworkError()) {
			alertDialogBuilder.setMessage(activity
					.getString(R.string.offline_error_message));
		} else {
			alertDialogBuilder.setMessage(message);
		}
		if (listener != null) {
			alertDialogBuilder.setPositiveButton(
					activity.getString(R.string.ok), listener);
		}
		alertDialogBuilder.setCancelable(true);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		changeColor(activity, alertDialog);
	}

	public static void showAlert(final Activity activity, final String title,
			final String message, final String yesText,
			final boolean isCancelCallbackActive, final boolean isAutoDismissDialog,
			final RetrofitError e, final DialogInterface.OnClickListener listener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Only one tracked dialog exists at a time. A second request while the first is on screen
		// is dropped, not queued.
		if (dlg != null && dlg.isShowing()) {
			Log.d(TAG, "alertDialog is already shown.");
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		if (e != null) {
			if (e.isNetworkError()) {
				// Timeouts get their own message, and other network errors fall back to the
				// offline text. Errors that are not network errors keep the caller's message.
				if (e.getCause() instanceof SocketTimeoutException) {
					alertDialogBuilder.setMessage(activity
							.getString(R.string.timeout_error_simple_message));
				} else {
					alertDialogBuilder.setMessage(activity
							.getString(R.string.offline_error_message));
				}
			} else {
				alertDialogBuilder.setMessage(message);
			}
		} else {
			alertDialogBuilder.setMessage(message);
		}
		if (listener != null) {
			alertDialogBuilder.setPositiveButton(yesText, listener);
		}
		// isCancelCallbackActive decides whether back or an outside tap can close the dialog.
		alertDialogBuilder.setCancelable(isCancelCallbackActive);
		dlg = alertDialogBuilder.create();
		dlg.show();

		// The button is fetched after show(), because before that it does not exist. Replacing its
		// click listener keeps the dialog open on tap, and the listener then receives a null
		// dialog and which 0. This path expects a non-null listener, since only then is a positive
		// button added.
		if (isAutoDismissDialog) {
			Button theButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			theButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(null, 0);
				}
			});
		}
		changeColor(activity, dlg);
	}

	/**
	 * Closes only the tracked dialog and nulls the field, so the next eight-argument showAlert can
	 * open again.
	 */
	public static void dismiss() {
		if (dlg != null) {
			Log.d(TAG, "dismiss alertDialog.");
			dlg.dismiss();
			dlg = null;
		}
	}

	/**
	 * Yes/No confirmation. Both buttons are always added, and a null listener only closes the
	 * dialog.
	 */
	public static void showAlert(final Activity activity, final String title, final String message,
			final RetrofitError e, final DialogInterface.OnClickListener yes,
			final DialogInterface.OnClickListener no) {

		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		if (e != null && e.isNetworkError()) {
			alertDialogBuilder.setMessage(activity
					.getString(R.string.offline_error_message));
		} else {
			alertDialogBuilder.setMessage(message);
		}
		alertDialogBuilder.setPositiveButton(
				activity.getString(R.string.yes), yes);
		alertDialogBuilder.setNegativeButton(
				activity.getString(R.string.no), no);
		alertDialogBuilder.setCancelable(true);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		changeColor(activity, alertDialog);
	}

	/**
	 * Call this after show(), because the divider, buttons and list view are looked up among the
	 * dialog's created views. Any that are absent are skipped.
	 */
	public static void changeColor(final Activity activity,
			final AlertDialog alertDialog) {
		// タイトル下の線の色を変える
		int id = activity.getResources()
				.getIdentifier("titleDivider", "id", "android");
		// getIdentifier returns 0 when the platform has no view of that name, and findViewById
		// then gives null, which the check below handles.
		View titleDivider = alertDialog.findViewById(id);
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(activity.getResources().getColor(
					R.color.CoCoLActionBarBackground));
		}

		Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		int listViewId = activity.getResources().getIdentifier("select_dialog_listview", "id", "android");
		final ListView listview = (ListView) alertDialog.findViewById(listViewId);

		// API 16 and later use setBackground, and older versions only have setBackgroundDrawable.
		// Both branches apply the same selector to the same views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (negativeButton != null) {
				negativeButton.setBackground(activity.getResources()
						.getDrawable(R.drawable.selector_dialog_button));
			}
			if (positiveButton != null) {
				positiveButton.setBackground(activity.getResources()
						.getDrawable(R.drawable.selector_dialog_button));
			}
			if (listview != null) {
				Log.d(TAG, "found listview.");
				Log.d(TAG, "listview.getChildCount() =" + listview.getChildCount());
				// Posted so the rows are laid out before styling. getChildAt covers only created
				// rows, so indexes past them give null and are skipped.
				listview.post(new Runnable() {
					public void run() {
						for (int idx = 0; idx < listview.getCount(); idx++) {
							View v = listview.getChildAt(idx);
							// 画面外の行はまだ生成されていない
							if (v == null) {
								continue;
							}
							v.setBackground(activity.getResources()
									.getDrawable(R.drawable.selector_dialog_button));
						}
					}
				});
			}
		} else {
			if (negativeButton != null) {
				negativeButton.setBackgroundDrawable(activity.getResources()
						.getDrawable(R.drawable.selector_dialog_button));
			}
			if (positiveButton != null) {
				positiveButton.setBackgroundDrawable(activity.getResources()
						.getDrawable(R.drawable.selector_dialog_button));
			}
			if (listview != null) {
				Log.d(TAG, "found listview.");
				Log.d(TAG, "listview.getChildCount() =" + listview.getChildCount());
				listview.post(new Runnable() {
					public void run() {
						for (int idx = 0; idx < listview.getCount(); idx++) {
							View v = listview.getChildAt(idx);
							// 画面外の行はまだ生成されていない
							if (v == null) {
								continue;
							}
							v.setBackgroundDrawable(activity.getResources()
									.getDrawable(R.drawable.selector_dialog_button));
						}
					}
				});
			}
		}

	}

}
