/*
 * Declares the server's REST endpoints as a Retrofit interface, and Retrofit builds its
 * implementation at run time. Each method is void and passes its result, or a RetrofitError, to
 * the Callback given as its last argument, so a call returns at once and the result arrives later.
 * Query values go into the URL, Field values into a form-encoded body and Part values into a
 * multipart body. Path values replace the braced segment of the path. The helpers here get an
 * instance through RESTManager.INSTANCE.cocolService().
 */
package jp.co.lorrivia.cocol.app.helper;

import java.util.List;

import jp.co.lorrivia.cocol.app.models.Avatar;
import jp.co.lorrivia.cocol.app.models.Device;
import jp.co.lorrivia.cocol.app.models.Notice;
import jp.co.lorrivia.cocol.app.models.PrimaryMessage;
import jp.co.lorrivia.cocol.app.models.RESTPrimaryMessages;
import jp.co.lorrivia.cocol.app.models.SecondaryMessage;
import jp.co.lorrivia.cocol.app.models.User;
import jp.co.lorrivia.cocol.app.models.UserConfig;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

public interface CocolService {

	/**
	 * Lists messages around the given position; the ext flag is sent as the literal query value
	 * true or false.
	 */
	@GET("/primary_messages")
	public void getPrimaryMessages(@Query("user_latitude") double latitude,
			@Query("user_longitude") double longitude,
			@Query("ext") boolean ext,
			Callback<RESTPrimaryMessages> callback);

	/**
	 * Uses the same path as getPrimaryMessages but filters by type and user id instead of
	 * position, so both requests reach one endpoint and differ only in their query string.
	 */
	@GET("/primary_messages")
	public void getMyPrimaryMessages(@Query("type") String type,
			@Query("user_id") String userId,
			Callback<RESTPrimaryMessages> callback);

	/**
	 * Fetches a single message by id, yet the reply is parsed into the same RESTPrimaryMessages
	 * wrapper as the list calls.
	 */
	@GET("/primary_messages/{id}")
	public void getPrimaryMessage(@Path("id") String id,
			Callback<RESTPrimaryMessages> callback);

	
	/**
	 * Form-encoded create for a message without an image; the user's position and the message's
	 * position are sent as separate pairs, along with hidden_location.
	 */
	@FormUrlEncoded
	@POST("/primary_messages")
	public void createPrimaryMessages(@Field("user_id") String userId,
			@Field("user_image_url") String userImageUrl,
			@Field("user_name") String userName,
			@Field("user_latitude") double userLatitude,
			@Field("user_longitude") double userLongitude,
			@Field("message_latitude") double messageLatitude,
			@Field("message_longitude") double messageLongitude,
			@Field("message_text") String messageText,
			@Field("app_ver") String ver,
			@Field("device") String  device,
			@Field("hidden_location") boolean hiddenlocation,
			Callback<PrimaryMessage> callback);
	
	/**
	 * Multipart twin of createPrimaryMessages: it sends the same fields plus the image bytes in
	 * attach_image, and needs a multipart body because a form-encoded body can't carry the binary
	 * part.
	 */
	@Multipart
	@POST("/primary_messages")
	public void createPrimaryMessagesWithImage(@Part("user_id") String userId,
			@Part("user_image_url") String userImageUrl,
			@Part("user_name") String userName,
			@Part("user_latitude") double userLatitude,
			@Part("user_longitude") double userLongitude,
			@Part("message_latitude") double messageLatitude,
			@Part("message_longitude") double messageLongitude,
			@Part("message_text") String messageText,
			@Part("app_ver") String ver,
			@Part("device") String  device,
			@Part("hidden_location") boolean hiddenlocation,
			@Part("attach_image") TypedByteArray attachImage,
			Callback<PrimaryMessage> callback);
	
	/**
	 * Comments are listed by the id of the message they belong to.
	 */
	@GET("/secondary_messages")
	public void getSecondaryMessages(
			@Query("parent_message_id") String parentId,
			Callback<List<SecondaryMessage>> callback);
	
	@FormUrlEncoded
	@POST("/secondary_messages")
	public void createSecondaryMessages(@Field("user_id") String userId,
			@Field("user_image_url") String userImageUrl,
			@Field("user_name") String userName,
			@Field("parent_message_id") String parentMessageId,
			@Field("user_latitude") double userLatitude,
			@Field("user_longitude") double userLongitude,
			@Field("message_text") String messageText,
			@Field("device") String device,
			Callback<SecondaryMessage> callback);
	
	@GET("/notices")
	public void getNotices(Callback<List<Notice>> callback);

	/**
	 * Callback<Response> hands back the raw HTTP response with no body model parsed, so callers
	 * mainly learn whether the call succeeded.
	 */
	@FormUrlEncoded
	@PUT("/users/{id}")
	public void updateUserLocation(@Path("id") String id,
			@Field("latitude") double latitude,
			@Field("longitude") double longitude,
			Callback<Response> callback);

	@FormUrlEncoded
	@POST("/reviews")
	public void review(@Field("user_id") String userId,
			@Field("review_type") String reviewType,
			Callback<Response> callback);
	
	@FormUrlEncoded
	@POST("/introductions")
	public void introduction(@Field("user_id") String userId,
			@Field("introduction_type") String introductionType,
			Callback<Response> callback);
	
	/**
	 * Creates a user with an empty POST; the new User comes back in the reply.
	 */
	@POST("/users")
	public void createUser(Callback<User> callback);
	
	@GET("/avatars")
	public void getAvatars(Callback<List<Avatar>> callback);

	/**
	 * Same path as getAvatars, narrowed by a user_id query.
	 */
	@GET("/avatars")
	public void getAvatarsForUser(@Query("user_id") String userId,
			Callback<List<Avatar>> callback);
	
	/**
	 * The id here is an int path segment, unlike the string ids used by the other endpoints.
	 */
	@GET("/avatar_images/{id}")
	public void getAvatarImages(@Path("id") int id,
			Callback<Response> callback);

	/**
	 * content_type and parent_id tell the server which kind of message content_id refers to;
	 * LongClickHelper sends an empty parent_id for a top-level message.
	 */
	@FormUrlEncoded
	@POST("/harmful_contents")
	public void reportHarmfulContents(
			@Field("user_id") String userId,
			@Field("content_id") String contentId,
			@Field("content_type") String contentType,
			@Field("parent_id") String parentId,
			Callback<Response> callback);

	/**
	 * createDevice posts a new registration, while updateDevice changes an existing one by its
	 * device id.
	 */
	@FormUrlEncoded
	@POST("/devices")
	public void createDevice(@Field("user_id") String userId,
			@Field("platform") String platform,
			@Field("token") String token,
			Callback<Device> callback);
	
	@FormUrlEncoded
	@PUT("/devices/{device_id}")
	public void updateDevice(@Path("device_id") String deviceId,
			@Field("platform") String platform,
			@Field("token") String token,
			Callback<Device> callback);
	
	@GET("/devices")
	public void getDevices(@Query("user_id") String userId,
			Callback<List<Device>> callback);

	/**
	 * The reply is parsed as a list of configs for the user.
	 */
	@GET("/user_configs")
	public void getUserConfig(@Query("user_id") String userId,
			Callback<List<UserConfig>> callback);
	
	/**
	 * Every notification flag is sent on each update, so a caller changing one flag must pass the
	 * current values of the others.
	 */
	@FormUrlEncoded
	@PUT("/user_configs/{id}")
	public void updateUserConfig(@Path("id") String id,
			@Field("comment_notify") boolean commentNotify,
			@Field("message_notify") boolean messageNotify,
			@Field("message_timeout_notify") boolean messageTimeoutNotify,
			@Field("comment_timeout_notify") boolean commentTimeoutNotify,
			@Field("reaction_notify") boolean reactionNotify,
			@Field("reminder_notify") boolean reminderNotify,
			Callback<UserConfig> callback);
	
	/**
	 * Deletes reply with the deleted item's model type; LongClickHelper uses this call for
	 * messages and deleteSecondaryMessage for comments.
	 */
	@DELETE("/primary_messages/{id}")
	public void deletePrimaryMessage(@Path("id") String id,
			Callback<PrimaryMessage> callback);
	
	@DELETE("/secondary_messages/{id}")
	public void deleteSecondaryMessage(@Path("id") String id,
			Callback<SecondaryMessage> callback);
}
