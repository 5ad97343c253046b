package jp.co.lorrivia.cocol.app.models;

import java.util.Date;

/**
 * Plain holder; no range is enforced on priority.
 */
public class Notice {

	public String noticeText;
	public Date createdAt;
	public int priority;

}
