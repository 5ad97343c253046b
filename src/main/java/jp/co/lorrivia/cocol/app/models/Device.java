/*
 * Plain data holder that ties a user to a device's platform and token.
 */
package jp.co.lorrivia.cocol.app.models;

public class Device {
	
	public String _id;
	public String userId;
	public String platform;
	public String token;

}
