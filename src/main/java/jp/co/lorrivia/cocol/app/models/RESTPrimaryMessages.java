/*
 * Response wrapper that holds a list of primary messages or a single one, along with the user's
 * position, a radius and the limits value.
 */
package jp.co.lorrivia.cocol.app.models;

import java.util.List;

public class RESTPrimaryMessages {

	public List<PrimaryMessage> primaryMessages;
	public PrimaryMessage primaryMessage;
	public double userLatitude;
	public double userLongitude;
	public int radius;
	public int limits;

}
