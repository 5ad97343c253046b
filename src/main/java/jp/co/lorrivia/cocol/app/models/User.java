/*
 * Data holder for just a user identifier.
 */
package jp.co.lorrivia.cocol.app.models;

public class User {

	public String userId;
}
