package jp.co.lorrivia.cocol.app.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

import jp.co.lorrivia.cocol.app.CocolApplication;
import jp.co.lorrivia.cocol.app.Constant;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.models.Device;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Static helpers for GCM registration. gcm and regid are static and shared by every RegistTask.
 */
public class GCMUtil {
	private static final String TAG = GCMUtil.class.getSimpleName();

	private static GoogleCloudMessaging gcm;
	private static String regid;


	private GCMUtil() {
		// Constructor for static access.
	}

	/*
	 * Registration id を取得します
	 *
	 * @param appContext
	 * @return UserPreference に格納された GCMRegistration ID
	 *         レジストレーションIDを持っていなかった場合、またはアプリ更新時は空文字を返します。
	 */
	public static String getRegistrationId(Context appContext) {
		String registrationId = UserPreference.INSTANCE.getRegistrationId();
		// Returning "" tells the caller to register again; null and empty stored IDs are treated
		// alike.
		if (registrationId == null || "".equals(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// If the app was updated, the stored registration ID is treated as missing.
		int registeredVersion = UserPreference.INSTANCE.getRegisteredVersion();
		int currentVersion = getAppVersion(appContext);
		// Any versionCode change, upgrade or downgrade, invalidates the stored ID.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		Log.i(TAG, "Registration ID is found.");
		return registrationId;
	}

	/*
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Register in background thread and send registration ID to the app's
	 * backend server.
	 *
	 * @param appContext
	 *            Application's context.
	 */
	public static void registerInBackground(final Context appContext) {
		// RegistTask is an inner class, so an outer instance is needed to create it.
		GCMUtil g = new GCMUtil();
		g.new RegistTask(appContext).execute(null, null, null);
	}

	class RegistTask extends AsyncTask<Void, Integer, String> {

		private Context appContext;

		RegistTask(Context appContext) {
			this.appContext = appContext;
		}

		@Override
		protected String doInBackground(Void... params) {
			String msg;
			try {
				// The GoogleCloudMessaging instance is created once and reused by later tasks.
				if (gcm == null) {
					gcm = getGoogleCloudMessaging(appContext);
				}
				regid = gcm.register(Constant.GCM_SENDER_ID);
				// getDevice compares the new ID with the stored one and skips the server when they
				// match.
				msg = "Device registered.";

				// Send the registration ID to the server. The ID is persisted only once the server
				// has it, so a failed send registers again next time.
				sendRegistrationIdToBackend(appContext);
			} catch (IOException ex) {
				// Only IOException from register is caught here. The Retrofit calls report their
				// own failures through callbacks, and store the ID only on success.
				Log.e(TAG, ex.getMessage(), ex);
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * デバイスがサーバに登録されているか確認し、未登録なら登録、登録済みなら更新する。
	 *
	 * @see #regist(String)
	 * @see #getDevice(String, String)
	 * @see #postRegist(String, String)
	 * @see #putRegist(String, String)
	 * @param appContext
	 */
	private void sendRegistrationIdToBackend(Context appContext) {
		regist(regid);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		UserPreference.INSTANCE.setRegistrationId(regId);
		UserPreference.INSTANCE.setRegisteredVersion(appVersion);
	}

	private GoogleCloudMessaging getGoogleCloudMessaging(Context context) {
		return GoogleCloudMessaging.getInstance(context);
	}

	private void regist(String registrationId) {
		// Nothing is sent to the server, nor saved locally, without a registration ID and a stored
		// user ID.
		if (registrationId != null) {
			String userId = UserPreference.INSTANCE.getUserID();
			if (userId != null) {
				getDevice(userId, registrationId);
			}
		}
	}

	private void getDevice(final String userId, final String newRegistrationId) {
		// preferencesに保存された以前取得済みの RegistrationID を取得
		String oldPrefRegID = UserPreference.INSTANCE.getRegistrationId();
		// 以前の Registration ID が今回のレスポンスと同一の場合、getDeviceをスキップする。
		if ((oldPrefRegID != null) && (oldPrefRegID.equals(newRegistrationId))) {
			Log.d(TAG, "Same RegistrationId. SKIP getDevice.");
			storeRegistrationId(CocolApplication.getInstance(), newRegistrationId);
			return;
		}

		CocolService service = RESTManager.INSTANCE.cocolService();

		service.getDevices(userId, new Callback<List<Device>>() {

			@Override
			public void success(List<Device> devices, Response response) {
				Log.d(TAG, "getDevice onSuccess ");
				// 未登録のデバイスの場合
				if (devices.size() == 0) {
					// No device exists yet for this user, so one is created.
					postRegist(userId, newRegistrationId);
					return;
				}
				// デバイスが登録済みの場合（先頭のデバイスのみ確認する）
				for (Device d : devices) {
					// The loop returns after the first device. A matching token only saves the ID
					// locally; a different token updates that device through its _id.
					if (d.token.equals(newRegistrationId)) {
						// すでに登録済みの場合、Registration ID を保存する
						storeRegistrationId(CocolApplication.getInstance(), newRegistrationId);
					} else {
						putRegist(d._id, newRegistrationId);
					}
					return;
				}

			}

			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "getDevice onFailure", error);
			}

		});
	}

	private void postRegist(String userId, final String registrationId) {
		CocolService service = RESTManager.INSTANCE.cocolService();

		service.createDevice(userId, "android", registrationId, new Callback<Device>() {

			@Override
			public void success(Device device, Response response) {
				// Saves the token returned by the server, not the one that was sent.
				storeRegistrationId(CocolApplication.getInstance(), device.token);
			}

			@Override
			public void failure(RetrofitError error) {
				if (error.getResponse() != null) {
					// The error body is read as raw bytes for the log, which assumes a
					// TypedByteArray body.
					String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
					Log.e(TAG, "postRegist onFailure =" + json, error);
				} else {
					Log.e(TAG, "postRegist onFailure code=" + error.getResponse(), error);
				}
			}
		});
	}

	private void putRegist(String currentDeviceId, final String registrationId) {
		CocolService service = RESTManager.INSTANCE.cocolService();

		service.updateDevice(currentDeviceId, "android", registrationId, new Callback<Device>() {

			@Override
			public void success(Device device, Response response) {
				// Saves the token returned by the server, not the one that was sent.
				storeRegistrationId(CocolApplication.getInstance(), device.token);
			}

			@Override
			public void failure(RetrofitError error) {
				if (error.getResponse() != null) {
					String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
					Log.e(TAG, "putRegist onFailure = " + json, error);
				} else {
					Log.e(TAG, "putRegist onFailure", error);
				}
			}
		});
	}
}
