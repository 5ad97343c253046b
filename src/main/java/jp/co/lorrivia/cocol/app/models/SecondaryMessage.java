/*
 * Reply message that carries its parent message's id, plus an analytics label builder that covers
 * only the user image, name length and text length.
 */
package jp.co.lorrivia.cocol.app.models;

import java.util.Map;

public class SecondaryMessage extends Message {

	public String parentMessageId;
	
	/**
	 * Uses the same format as the first three segments of PrimaryMessage.gaLabelBuilder: a map
	 * with only message_text "hello" gives "&message_text_length=5", and an empty map gives "".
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
		
		return label.toString();		
	}	
	
}
