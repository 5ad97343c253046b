/*
 * Shows a grid of the default avatars, dims and locks the ones the user has not unlocked, and
 * returns the chosen unlocked avatar's id to the caller. onCreate reads the MessageParam, builds
 * an adapter over AvatarManager's default id array and checks the avatar the param already names.
 * Each onStart asks the REST service for the user's avatars, refills unlockIds and redraws the
 * grid. Until that reply arrives, every cell draws as locked. Clicking an unlocked cell finishes
 * with RESULT_OK and an "avatarid" extra. Clicking a locked one restores the initial check and
 * opens an introduction dialog.
 */
package jp.co.lorrivia.cocol.app.writemessage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.introduction.ReviewAndIntroductionDialog;
import jp.co.lorrivia.cocol.app.models.Avatar;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectAvatarActivity extends FragmentActivity implements
		AdapterView.OnItemClickListener {
	private GridView gridView;
	private BaseAdapter gridAdapter;
	private MessageParam param;
	private LayoutInflater inflater;
	/**
	 * Holds avatar numbers, not grid positions; both getView and onItemClick test membership with
	 * contains.
	 */
	private List<Integer> unlockIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_avatar);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState != null) {
			param = savedInstanceState.getParcelable("MessageParam");
		} else {
			// The launching intent must carry extras holding a MessageParam under this key.
			param = getIntent().getExtras().getParcelable("MessageParam");
		}
		
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// 解放済みアバターのIDリスト（サーバーから取得して設定する）
		unlockIds = new ArrayList<Integer>();
		
		gridAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Position i always maps to getDefaultAvatars()[i], so the grid's order and size
				// follow that array.
				return AvatarManager.INSTANCE.getDefaultAvatars().length;
			}
			@Override
			public Object getItem(int position) {
				return AvatarManager.INSTANCE.getDefaultAvatars()[position];
			}
			@Override
			public long getItemId(int position) {
				// The row id is the avatar number itself, not the position.
				return AvatarManager.INSTANCE.getDefaultAvatars()[position];
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// リサイクル
				ViewHolder viewHolder;
				if (convertView != null) {
					viewHolder = (ViewHolder)convertView.getTag();
				} else {

					convertView = inflater.inflate(R.layout.grid_avatar, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.avatarImage = (ImageView)convertView.findViewById(R.id.avatar_image);
					viewHolder.lockedImage = (ImageView)convertView.findViewById(R.id.locked_image);
					convertView.setTag(viewHolder);
				}
				final ViewHolder capturedHolder = viewHolder;
				final int avatarId = AvatarManager.INSTANCE.getDefaultAvatars()[position];
				// The holder is captured because the bitmap may arrive after getView returns. By
				// then a recycled cell may show another avatar, and the late bitmap is dropped.
				capturedHolder.avatarImage.setTag(avatarId);
				AvatarManager.INSTANCE.getAvatarFromID(avatarId, new AvatarManager.AvatarManagerCallback() {
					@Override
					public void success(Bitmap bitmap) {
						// Boxing avatarId lets equals compare it with the Integer tag set above;
						// for example, tag 7 matches only avatarId 7.
						if (Integer.valueOf(avatarId).equals(capturedHolder.avatarImage.getTag())) {
							capturedHolder.avatarImage.setImageBitmap(bitmap);
						}
					}
				});
				
				// 未解放の場合、ロック画像を表示する
				if (unlockIds.contains(AvatarManager.INSTANCE.getDefaultAvatars()[position])) {
					// Both branches set the filter and the visibility, because a recycled cell may
					// still carry the dimming from a locked avatar.
					viewHolder.avatarImage.setColorFilter(null);
					viewHolder.lockedImage.setVisibility(View.GONE);
				} else {
					// Half-opaque black with DARKEN shades the avatar beneath the lock image.
					viewHolder.avatarImage.setColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.DARKEN);
					viewHolder.lockedImage.setVisibility(View.VISIBLE);
				}

				// The checked cell gets the action bar colour as background; the others are reset
				// to transparent for the same recycling reason.
				if (gridView.getCheckedItemPosition() == position) {
					viewHolder.avatarImage.setBackgroundResource(R.color.CoCoLActionBarBackground);
				} else {
					viewHolder.avatarImage.setBackgroundResource(android.R.color.transparent);
				}
				
				return convertView;
			}
		};
		gridView = (GridView)findViewById(R.id.gridView);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(this);
		// getCheckedItemPosition returns a real position only in single-choice mode.
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		
		setInitialSelection();
	}
	
	/**
	 * 初期選択を設定<br/>
	 */
	private void setInitialSelection() {
		String avatar = param.getAvatarURL();
		if (avatar != null) {
			Log.d("SelectAvatarActivity", "avatar=" + avatar);
			// The avatar URL must hold a colon followed by a decimal number; for "x:12", array[1]
			// is "12" and id becomes 12.
			String[] array = avatar.split(":", 0);
			int id = Integer.parseInt(array[1], 10);
			Log.d("SelectAvatarActivity", "id=" + id);
			int defaultIds[] = AvatarManager.INSTANCE.getDefaultAvatars();
			// Linear search; if the id is not among the defaults, nothing is checked.
			for (int i = 0; i < defaultIds.length; i++) {
				if (defaultIds[i] == id) {
					// setSelection scrolls the cell into view, and setItemChecked marks it for the
					// highlight in getView.
					gridView.setSelection(i);
					gridView.setItemChecked(i, true);
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, so the lock state is refetched whenever the screen returns.
		CocolService cocolService = RESTManager.INSTANCE.cocolService();
		ProgressDialogHelper.show(this);
		cocolService.getAvatarsForUser(UserPreference.INSTANCE.getUserID(), new retrofit.Callback<List<Avatar>>() {
			@Override
			public void success(List<Avatar> avatars, Response response) {
				ProgressDialogHelper.hide(SelectAvatarActivity.this);
				// Clearing first means the list reflects only the latest reply; duplicate numbers
				// are harmless for contains.
				unlockIds.clear();
				for (Avatar avatar : avatars) {
					unlockIds.add(avatar.avatarNumber);
				}
				// Redraws every visible cell so the lock overlays match the new list.
				gridAdapter.notifyDataSetChanged();
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				ProgressDialogHelper.hide(SelectAvatarActivity.this);
				// On failure unlockIds keeps its previous contents, empty on the first start, so
				// the grid stays locked.
				AlertDialogHelper.showAlert(SelectAvatarActivity.this, getString(R.string.error_dialog_title), getString(R.string.offline_error_simple_message), getString(R.string.ok), false, true, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialogHelper.dismiss();
					}
				});
				// Logs only when the error carries a non-empty message.
				if (retrofitError.getMessage() != null && !retrofitError.getMessage().isEmpty()) {
					Log.e(getClass().toString(), retrofitError.getMessage(), retrofitError);
				}
				
			}
		});
		EasyTracker.getInstance(this).activityStart(this);
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		
		// The avatar is looked up by position; the id argument is not used.
		if (unlockIds.contains(AvatarManager.INSTANCE.getDefaultAvatars()[position])) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Avatar", "SelectUnlock", String.valueOf(AvatarManager.INSTANCE.getDefaultAvatars()[position]), null).build());
			Intent intent = new Intent();
			// The caller receives the avatar number as an int under "avatarid".
			intent.putExtra("avatarid", AvatarManager.INSTANCE.getDefaultAvatars()[position]);
			setResult(RESULT_OK, intent);
			finish();
		} else {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Avatar", "SelectLock", String.valueOf(AvatarManager.INSTANCE.getDefaultAvatars()[position]), null).build());
			// Re-applies the param's avatar so the check moves off the locked cell; if the param
			// has no avatar URL, nothing is re-checked.
			setInitialSelection();
			ReviewAndIntroductionDialog dialog = new ReviewAndIntroductionDialog();
			dialog.show(getSupportFragmentManager(), "intro");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here so onCreate can restore it from the bundle instead of the intent.
		outState.putParcelable("MessageParam", param);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            // GoogleAnalytics:Event:Action:ClickHomeAs:SelectAvatar
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("SelectAvatar", "Cancel", null, null).build());
			finish();
			break;
		}
		// Reports every menu item as handled, including ones other than home.
		return true;
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of Back is counted, so one press logs once; the event still goes to
        // super, which closes the screen without setting a result.
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // GoogleAnalytics:Event:Action:ClickBackAs:SelectAvatar
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("SelectAvatar", "Back", null, null).build());
        }
        return super.dispatchKeyEvent(event);
    }

	
	/**
	 * Stored as the cell view's tag so recycled cells skip the findViewById calls.
	 */
	private class ViewHolder {
		ImageView avatarImage;
		ImageView lockedImage;
	}
}
