/*
 * Base message model with the fields every message shares. It keeps createdAt as UTC timestamp
 * text and parses it when needed with one static formatter that all subclasses share.
 */
package jp.co.lorrivia.cocol.app.models;

import android.net.Uri;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class Message {
	
	/**
	 * The trailing 'Z' is matched as literal text, so the time zone is not read from the string
	 * and comes from the UTC setting below.
	 */
	protected static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public String messageId;
	public String userId;
	public String messageText;
	public String createdAt;
	
	private String userName;
	public String getUserName() {
		// Null and empty names both come back as "", so callers never get null.
		return (userName != null && userName.length() > 0) ? userName : "";
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	private String userImageUrl;	
	public Uri getUserImageURL() {
		return userImageUrl == null ? null : Uri.parse(userImageUrl);
	}
	public void setUserImageURL(String userImageUrl) {
		this.userImageUrl = userImageUrl;
	}
	
	/**
	 * Returns null when createdAt does not match the formatter's pattern.
	 */
	public Date getCreatedDate() {
		Date date = null;
		try {
			date = dateFormat.parse(createdAt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

}
