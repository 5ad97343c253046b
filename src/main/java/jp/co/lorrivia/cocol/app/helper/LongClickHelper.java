/*
 * Handles a long press on a message or comment: it offers deletion if the item's author is the
 * current user, and reporting otherwise, each behind a confirmation dialog. Confirming shows a
 * progress dialog, logs an analytics event and calls CocolService. When the reply comes back it
 * hides the progress dialog and logs a result event; success shows a toast, and failure goes
 * through networkError. A non-null parentId marks the item as a comment (secondary message), and a
 * null one as a top-level message.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.SocketTimeoutException;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.models.PrimaryMessage;
import jp.co.lorrivia.cocol.app.models.SecondaryMessage;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LongClickHelper {
    /**
     * Called only after a successful delete, so the screen can drop the item.
     */
    public interface onLongClickedCompleteListener {
        void onSuccessRemove();
    }

	public static void onLongClicked(final String messageId, final String parentId, final String userId, final String gaLabel,
			final Activity activity, final onLongClickedCompleteListener l) {
		// With no stored user id, myUserId is null and the equals test below fails, so the report
		// path is taken.
		final String myUserId = UserPreference.INSTANCE.getUserID();
		
		// The cancel button of both dialogs only closes the dialog.
		DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		};
		if (userId.equals(myUserId)) {
			remove(messageId, parentId, gaLabel, activity, no, l);
		} else {
			report(userId, messageId, parentId, gaLabel, activity, no);
		}
	}
	
	private static void remove(final String messageId, final String parentId, final String gaLabel,
			final Activity activity,
			DialogInterface.OnClickListener no,
            final onLongClickedCompleteListener l) {
		String title = activity.getString(R.string.dialog_title_remove);
		String message = activity.getString(R.string.dialog_message_remove);		
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ProgressDialogHelper.show(activity);
				CocolService service = RESTManager.INSTANCE.cocolService();
				// Comment path: events use the Comment category and the secondary-message delete.
				if (parentId != null) {
					EasyTracker.getInstance(activity).send(
						MapBuilder.createEvent("Comment", "Delete", gaLabel, null).build());
					service.deleteSecondaryMessage(messageId, new Callback<SecondaryMessage>() {

						@Override
						public void success(SecondaryMessage secondaryMessage, Response response) {
							ProgressDialogHelper.hide(activity);
							EasyTracker.getInstance(activity).send(
									MapBuilder.createEvent("Comment", "Deleted", gaLabel, null).build());
							Toast.makeText(
									activity,
									activity.getString(R.string.deleted_message), Toast.LENGTH_SHORT).show();
                            // The listener is optional, and null is skipped.
                            if(l!=null){
                                l.onSuccessRemove();
                            }
						}

						@Override
						public void failure(RetrofitError retrofitError) {
                            ProgressDialogHelper.hide(activity);
							EasyTracker.getInstance(activity).send(
									MapBuilder.createEvent("Comment", "FailedToDelete", gaLabel, null).build());
							networkError(activity, retrofitError);
						}
						
					});
				} else {
					// Top-level path: the same sequence with the Message category and the
					// primary-message delete.
					EasyTracker.getInstance(activity).send(
							MapBuilder.createEvent("Message", "Delete", gaLabel, null).build());
					service.deletePrimaryMessage(messageId, new Callback<PrimaryMessage>() {

						@Override
						public void success(PrimaryMessage primaryMessage, Response response) {
                            ProgressDialogHelper.hide(activity);
							EasyTracker.getInstance(activity).send(
									MapBuilder.createEvent("Message", "Deleted", gaLabel, null).build());								
							Toast.makeText(
									activity,
									activity.getString(R.string.deleted_message), Toast.LENGTH_SHORT).show();
                            if(l!=null){
                                l.onSuccessRemove();
                            }
						}

						@Override
						public void failure(RetrofitError retrofitError) {
                            ProgressDialogHelper.hide(activity);
							EasyTracker.getInstance(activity).send(
									MapBuilder.createEvent("Message", "FailedToDelete", gaLabel, null).build());
							networkError(activity, retrofitError);
						}
						
					});
				}
			}
		};
		// Nothing is sent to the server until the user confirms.
		AlertDialogHelper.showAlert(activity, title, message, null, yes, no);
	}
	
    /**
     * Only network failures produce a message: a socket timeout gives a long toast, and any other
     * network failure gives an error dialog that its OK button closes. Other errors, such as an
     * HTTP error status, show nothing here.
     */
    private static void networkError(final Activity activity, RetrofitError retrofitError) {
		if (retrofitError.isNetworkError()) {
			Throwable cause = retrofitError.getCause();
			if (cause instanceof SocketTimeoutException) {
				Toast.makeText(
						activity,
						activity.getString(R.string.timeout_error_simple_message),
						Toast.LENGTH_LONG).show();
			} else {
				AlertDialogHelper.showAlert(activity,
						activity.getString(R.string.error_dialog_title),
						activity.getString(R.string.offline_error_simple_message),
						activity.getString(R.string.ok), false, true, null,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialogHelper.dismiss();
							}
						});
			}
		}
	}


    /**
     * userId here is the author of the reported item, not the current user.
     */
    private static void report(final String userId, final String messageId, final String parentId, final String gaLabel,
                        final Activity activity,
                        DialogInterface.OnClickListener no) {
		String title = activity.getString(R.string.dialog_title_report);
		String message = activity.getString(R.string.dialog_message_report);				
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ProgressDialogHelper.show(activity);
				// Report events always use the Message category, even for comments.
				EasyTracker.getInstance(activity).send(
						MapBuilder.createEvent("Message", "Report", gaLabel, null).build());
				Log.d("LongClickHelper", "userId   ="+userId);
				Log.d("LongClickHelper", "messageId="+messageId);
				Log.d("LongClickHelper", "parentId ="+parentId);
				CocolService service = RESTManager.INSTANCE.cocolService();
				// For a comment, content_type is secondary_message with the parent's id; for a
				// top-level message, it is primary_message with an empty parent_id.
				service.reportHarmfulContents(userId, messageId, 
						parentId!=null ? "secondary_message" : "primary_message",
						parentId!=null ? parentId : "", new Callback<Response>(){

							@Override
							public void success(Response result, Response response) {
								Log.d("LongClickHelper", "Report"+result);
								ProgressDialogHelper.hide(activity);
								EasyTracker.getInstance(activity).send(
										MapBuilder.createEvent("Message", "Reported", gaLabel, null).build());
								Toast.makeText(activity, 
										activity.getString(R.string.reported_message),
										Toast.LENGTH_SHORT).show();								
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								Log.d("LongClickHelper", "Report"+retrofitError);
								ProgressDialogHelper.hide(activity);
								EasyTracker.getInstance(activity).send(
										MapBuilder.createEvent("Message", "FailedToReport", gaLabel, null).build());
								networkError(activity, retrofitError);
							}
					
				});
			}
		};
		AlertDialogHelper.showAlert(activity, title, message, null, yes, no);
	}
}
