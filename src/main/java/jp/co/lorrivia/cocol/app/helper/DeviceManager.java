/*
 * Builds a slash-separated description of the device from android.os.Build fields and caches it in
 * a single enum instance; the string starts with "android/" and ends with the OS release.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.os.Build;

public enum DeviceManager {
	INSTANCE;
	
	private String deviceInfo = null;
	
	public String getDeviceInfo() {
		// Built on the first call only; later calls return the cached string.
		if(deviceInfo == null) {
			
			StringBuilder builder = new StringBuilder();
			builder.append("android/");
			builder.append(Build.BRAND).append('/');
			builder.append(Build.MANUFACTURER).append('/');
			builder.append(Build.HARDWARE).append('/');
			builder.append(Build.PRODUCT).append('/');
			builder.append(Build.MODEL).append('/');
			builder.append(Build.CPU_ABI).append('/');
			builder.append(Build.HOST).append('/');
			builder.append(Build.DISPLAY).append('/');
			builder.append(Build.VERSION.RELEASE);
			deviceInfo = builder.toString();
			
		}
		return deviceInfo;
	}

}
