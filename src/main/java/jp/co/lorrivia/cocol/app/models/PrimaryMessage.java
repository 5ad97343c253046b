/*
 * Top-level message model that adds a location, a lifetime extension, a comment count and an
 * attachment. It converts a message to a string-keyed map for display, converts that map to a
 * Bundle for passing between screens and back again, and builds an analytics label from such a
 * map. The map keys are shared by buildHashData, buildItemBundle, buildHashDataFromBundle and
 * gaLabelBuilder, so a key renamed in one must be renamed in all four.
 */
package jp.co.lorrivia.cocol.app.models;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class PrimaryMessage extends Message {

	public double messageLatitude;
	public double messageLongitude;
	public boolean hiddenLocation;
	public int additionalLifetime;
	public int comments;

	private String attachImageUrl;
	public Uri getAttachImageURL() {
		return attachImageUrl == null ? null : Uri.parse(attachImageUrl);
	}
	
	/**
	 * Returns the remaining share of a message's lifetime as a percentage, where limits is the
	 * base lifetime in seconds and additionalLifetime extends it. For example, with limits 3600,
	 * 1800 s elapsed and no extension, the rate is 0.5 and the result is (int)(50 + 0.9) = 50. The
	 * value is capped at 100 but not floored, so an expired message goes negative: with 4000 s
	 * elapsed, (int)(-11.1 + 0.9) truncates to -10. If parsing fails, the result is 0.
	 */
	public int getRemainingTimeRate(int limits) {
        Log.d("PrimaryMessage", dateFormat.getTimeZone().toString());
		double rate = 0.0;
		
		try {
			// Both divisions are long integer divisions before the widening to double, so
			// fractions of a second are dropped.
			double nowSec = System.currentTimeMillis() / 1000;
			double createdAtSec = dateFormat.parse(createdAt).getTime() / 1000;
			
			double elapsedSec = nowSec - createdAtSec;
			
			double diffSec = limits - elapsedSec + additionalLifetime;
			
			rate = diffSec / limits;
			
			if (rate > 1.0) {
				rate = 1.0;
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return (int)(100 * rate + 0.9);
		
	}

	/**
	 * The "comments" entry is the count followed by defaultCommentMessage, e.g. 3 and " comments"
	 * give "3 comments", and it is "" when the count is 0. The URI entries hold Uri objects or
	 * null, and remaining_time_rate holds an Integer.
	 */
	public Map<String, Object> buildHashData(int limits, String defaultCommentMessage) {
		Map<String, Object> data = new HashMap<String, Object>();

		data.put("message_id", messageId);
		data.put("user_id", userId);
		data.put("user_image_uri", getUserImageURL());
		data.put("user_name", getUserName());
		data.put("comments", comments > 0 ? String.valueOf(comments) + defaultCommentMessage : "");
		data.put("attach_image_uri", getAttachImageURL());
		data.put("comment_count", comments);
		data.put("message_text", messageText);
		data.put("remaining_time_rate", getRemainingTimeRate(limits));
		data.put("latitude", messageLatitude);
		data.put("longitude", messageLongitude);
		data.put("hidden_location", hiddenLocation);
		
		return data;
	}

	/**
	 * Reads a Bundle built by buildItemBundle. The map it returns differs from buildHashData's:
	 * the URIs and remaining_time_rate are Strings, and there is no "comments" entry. Missing keys
	 * become null for strings, 0 for comment_count, 0.0 for coordinates and false for
	 * hidden_location.
	 */
	public static Map<String, Object> buildHashDataFromBundle(Bundle bundle){

		Map<String, Object> data = new HashMap<String, Object>();

		data.put("message_id", bundle.getString("message_id"));
		data.put("user_id", bundle.getString("user_id"));
		data.put("user_image_uri", bundle.getString("user_image_uri"));
		data.put("user_name", bundle.getString("user_name"));
		data.put("attach_image_uri", bundle.getString("attach_image_uri"));
		data.put("comment_count", bundle.getInt("comment_count"));
		data.put("message_text", bundle.getString("message_text"));
		data.put("remaining_time_rate", bundle.getString("remaining_time_rate"));
		data.put("latitude", bundle.getDouble("latitude"));
		data.put("longitude", bundle.getDouble("longitude"));
		data.put("hidden_location", bundle.getBoolean("hidden_location"));
		
		return data;
	}
	
	/**
	 * Copies only entries that are present and non-null. Most values are stored through toString,
	 * so Uri and Integer values become Strings. comment_count, latitude, longitude and
	 * hidden_location are cast, so they must hold an Integer, a Double and a Boolean. The
	 * "comments" display string is not copied.
	 */
	public static Bundle buildItemBundle(Map<String, Object> detailData) {

		Bundle data = new Bundle();

		if (detailData.get("message_id") != null) {
			data.putString("message_id", detailData.get("message_id").toString());
		}
		
		if (detailData.get("user_id") != null) {
			data.putString("user_id", detailData.get("user_id").toString());
		}
		
		if (detailData.get("user_image_uri") != null) {
			data.putString("user_image_uri", detailData.get("user_image_uri").toString()); 
		}
		
		if (detailData.get("user_name") != null) {
			data.putString("user_name", detailData.get("user_name").toString()); 
		}
		
		if (detailData.get("message_text") != null) {
			data.putString("message_text", detailData.get("message_text").toString()); 
		}
		
		if (detailData.get("remaining_time_rate") != null) {
			data.putString("remaining_time_rate", detailData.get("remaining_time_rate").toString()); 
		}
		
		if (detailData.get("comment_count") != null) {
			data.putInt("comment_count", (Integer)detailData.get("comment_count"));
		}
		
		if (detailData.get("attach_image_uri") != null) {
			data.putString("attach_image_uri", detailData.get("attach_image_uri").toString()); 
		}
		
		if (detailData.get("latitude") != null) {
			data.putDouble("latitude", (Double)detailData.get("latitude"));
		}
		
		if (detailData.get("longitude") != null) {
			data.putDouble("longitude", (Double)detailData.get("longitude"));
		}
		
		if (detailData.get("hidden_location") != null) {
			data.putBoolean("hidden_location", (Boolean)detailData.get("hidden_location"));
		}
		
		return data;
	}

	/**
	 * Builds a query-style label for analytics. The user name and message text are reported only
	 * by length, and the attachment always appears as yes or no. Only the user_image_uri segment
	 * has no leading "&", so without it the label starts with "&": a user_name of "Ann", a
	 * message_text of "hi" and no image give
	 * "&user_name_length=3&message_text_length=2&attachment=no".
	 */
	public static String gaLabelBuilder(Map<String, Object> event) {
			
			StringBuilder label = new StringBuilder("");
			
			if (event.get("user_image_uri") != null) {
				label.append("user_image_uri=");
				label.append(event.get("user_image_uri").toString() );
			}
			
			
			if (event.get("user_name") != null) {
				label.append("&");
				label.append("user_name_length=");
				label.append( event.get("user_name").toString().length() );
			}
			
			if (event.get("message_text") != null) {
				label.append("&");
				label.append("message_text_length=");
				label.append( event.get("message_text").toString().length() );
			}
			
			if (event.get("remaining_time_rate") != null) {
				label.append("&");
				label.append("remaining_time_rate=");
				label.append( event.get("remaining_time_rate"));
			}
			
			if (event.get("comment_count") != null) {
				label.append("&");
				label.append("comment_count=");
				label.append(event.get("comment_count"));
			}
			
			label.append("&");
			label.append("attachment=");
			label.append(event.get("attach_image_uri") != null ? "yes" : "no");
			
			if (event.get("latitude") != null) {
				label.append("&");
				label.append("latitude=");
				label.append(event.get("latitude"));
			}
			
			if (event.get("longitude") != null) {
				label.append("&");
				label.append("longitude=");
				label.append(event.get("longitude"));
			}
			
			if (event.get("hidden_location") != null) {
				label.append("&");
				label.append("hide_location=");
				// hidden_location must be a Boolean here, or the cast throws.
				label.append( ((Boolean) event.get("hidden_location")) ? "yes" : "no" );
			}
			
			return label.toString();		
		}


}
