/*
 * Shows a full-screen, title-less dialog with a transparent background and three choices: close
 * it, review the app in the Play Store, or open the introduction screen. Each button sends an
 * analytics event and then dismisses the dialog. The review path also reports the review to the
 * REST service in the background, opens the store listing and records locally that the user has
 * reviewed. Cancelling with the back key is tracked as its own event, apart from the close button.
 */
package jp.co.lorrivia.cocol.app.introduction;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import jp.co.lorrivia.cocol.app.Constant;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.RESTManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReviewAndIntroductionDialog extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_MyDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.dialog_review_and_introduction, null);

		final Dialog dialog = getDialog();
		// Window features have to be requested before the window gets its content, so this call
		// must stay before the inflated view is attached to the dialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		
		view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The category and action pairs ("ReviewAndIntroduction"/"Cancel",
				// "Review"/"Transition", "Introduction"/"Show", "ReviewAndIntroduction"/"Back")
				// tell the four exits apart in analytics.
				EasyTracker.getInstance(ReviewAndIntroductionDialog.this.getActivity()).send(MapBuilder.createEvent("ReviewAndIntroduction", "Cancel", null, null).build());

				dismiss();
			}
		});
		view.findViewById(R.id.review_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				EasyTracker.getInstance(ReviewAndIntroductionDialog.this.getActivity()).send(MapBuilder.createEvent("Review", "Transition", null, null).build());

				dismiss();

				CocolService cocolService = RESTManager.INSTANCE.cocolService();
				// The Retrofit callback runs asynchronously and only logs, so the store still
				// opens and the reviewed flag is still set whether or not the server call
				// succeeds.
				cocolService.review(UserPreference.INSTANCE.getUserID(), "google", new Callback<Response>() {
					@Override
					public void success(Response response, Response response2) {
						Log.d("ReviewAndIntroductionDialog", "success");
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						Log.e("ReviewAndIntroductionDialog", "failure", retrofitError);
					}
				});

	            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constant.PLAY_STORE_ID)));

				// This records the review in local preferences only, whatever the server answers.
				UserPreference.INSTANCE.setReviewed(true);

			}
		});
		view.findViewById(R.id.introduce_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				EasyTracker.getInstance(ReviewAndIntroductionDialog.this.getActivity()).send(MapBuilder.createEvent("Introduction", "Show", null, null).build());

				dismiss();

				Intent intent = new Intent(getActivity(), IntroductionActivity.class);
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
		
	}
	
    /**
     * onCancel runs for back-key or outside-touch cancellation but not for dismiss(), so button
     * exits are never also counted as "Back".
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ReviewAndIntroduction", "Back", null, null).build());
    }

	

}
