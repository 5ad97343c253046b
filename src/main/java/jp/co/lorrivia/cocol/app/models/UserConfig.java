/*
 * Serializable notification settings for one user, with every flag true until it is overwritten;
 * toString lists the id and all six flags.
 */
package jp.co.lorrivia.cocol.app.models;

import java.io.Serializable;

public class UserConfig implements Serializable {
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 3816696281040017960L;

	public String _id;
	/**
	 * The flags are boxed Booleans, so they can be null, and toString then prints "null".
	 */
	public Boolean commentNotify = true;
	public Boolean messageNotify = true;
	public Boolean messageTimeoutNotify = true;
	public Boolean commentTimeoutNotify = true;
	public Boolean reactionNotify = true;
	public Boolean reminderNotify = true;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UserConfig{");
		sb.append("_id='").append(_id).append('\'');
		sb.append(", commentNotify=").append(commentNotify);
		sb.append(", messageNotify=").append(messageNotify);
		sb.append(", messageTimeoutNotify=").append(messageTimeoutNotify);
		sb.append(", commentTimeoutNotify=").append(commentTimeoutNotify);
		sb.append(", reactionNotify=").append(reactionNotify);
		sb.append(", reminderNotify=").append(reminderNotify);
		sb.append('}');
		return sb.toString();
	}
}
