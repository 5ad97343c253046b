/*
 * Holds an avatar's number, its locked flag and an image URL that is turned into a Uri when read.
 */
package jp.co.lorrivia.cocol.app.models;

import android.net.Uri;

public class Avatar {
	
	public int avatarNumber;
	public boolean locked;
	
	private String url;
	
	public Uri getURL() {
		return url == null ? null : Uri.parse(url);
	}

}
