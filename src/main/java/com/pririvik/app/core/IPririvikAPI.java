/*
 * Declares the Retrofit endpoints of the main server API. Each method returns void and delivers
 * its parsed response to the Callback, so the calls are asynchronous. Most send an Authorization
 * header supplied by the caller, but registerNewUser does not.
 */
package com.pririvik.app.core;

import com.google.gson.JsonObject;
import com.pririvik.app.dtos.FetchFriends2Wrapper;
import com.pririvik.app.model.dto.ContactCompleteProfile;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Feed;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.RelationshipType;
import com.pririvik.app.model.online.UserProfile;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface IPririvikAPI {

	// Sync Data

	@GET("/publicHolidays")
	public void fetchPublicHolidays(@Header("Authorization") String authorization, Callback<List<PublicHoliday>> callback);

	@GET("/relationshipTypes")
	public void fetchRelationshipTypes(@Header("Authorization") String authorization, Callback<List<RelationshipType>> callback);

	// Me

	@Multipart
	@POST("/user/{id}/photo")
	public void uploadPhoto(@Header("Authorization") String authorization, @Path("id") long id, @Part("photo") TypedFile file, Callback<JsonObject> callback);

	/**
	 * Uses POST rather than GET so the caller's UserCompleteProfile travels as the JSON body. The
	 * response is parsed back into the same type.
	 */
	@POST("/user/me")
	public void fetchMeProfile(@Header("Authorization") String authorization, @Body UserCompleteProfile requestProfile, Callback<UserCompleteProfile> callback);

	/**
	 * Sends the whole profile as the body and receives the stored profile in reply.
	 */
	@POST("/user/update")
	public void updateUser(@Header("Authorization") String authorization, @Body UserCompleteProfile profile, Callback<UserCompleteProfile> callback);

	/**
	 * The user id fills the {id} path segment, and the reply is left as a raw JsonObject.
	 */
	@GET("/user/{id}/socialInfoApi")
	public void fetchSocialInfoApi(@Header("Authorization") String authorization, @Path("id") long id, Callback<JsonObject> callback);

	@POST("/emailVerify")
	public void verifyEmail(@Header("Authorization") String authorization, Callback<JsonObject> callback);

	@POST("/feedback")
	public void sendFeedback(@Header("Authorization") String authorization, @Body JsonObject body, Callback<JsonObject> callback);

	/**
	 * The body is a free-form JsonObject, but the reply is parsed as a full user profile.
	 */
	@POST("/user/invite")
	public void sendTotalInvited(@Header("Authorization") String authorization, @Body JsonObject body, Callback<UserCompleteProfile> callback);

	// Friends

	@POST("/friends")
	public void registerFriend(@Header("Authorization") String authorization, @Body List<Contact> contacts, Callback<List<ContactCompleteProfile>> callback);

	/**
	 * Posts the requesting profile and receives a FetchFriends2Wrapper rather than a plain list.
	 */
	@POST("/fetchFriends2")
	public void fetchFriendProfiles2(@Header("Authorization") String authorization, @Body UserCompleteProfile requestProfile, Callback<FetchFriends2Wrapper> callback);

	/**
	 * Combines the friend's id in the path with the requester's profile as the body.
	 */
	@POST("/friend/{id}")
	public void fetchFriendProfile(@Header("Authorization") String authorization, @Path("id") long id, @Body UserCompleteProfile requestProfile, Callback<ContactCompleteProfile> callback);

	// User

	@POST("/user")
	public void registerUser(@Header("Authorization") String authorization, @Body UserProfile userProfile, Callback<UserProfile> callback);

	/**
	 * Form-encoded, so the pin goes as a pin form field instead of a JSON body.
	 */
	@FormUrlEncoded
	@POST("/user/login")
	public void loginUser(@Header("Authorization") String authorization, @Field("pin") int pin, Callback<UserProfile> callback);

	/**
	 * The only call here without an Authorization header; its body is a raw JsonObject.
	 */
	@POST("/registerUser")
	public void registerNewUser(@Body JsonObject body, Callback<UserCompleteProfile> callback);

	//Feed

	@GET("/feed")
	public void fetchFeed(@Header("Authorization") String authorization, @Query("pageNumber") Integer pageNumber, Callback<List<Feed>> callback);

	/**
	 * Sends the profile to the Facebook sync endpoint and gets the updated profile back.
	 */
	@POST("/user/sync/facebook")
	public void fbSync(@Header("Authorization") String authorization, @Body UserCompleteProfile body, Callback<UserCompleteProfile> callback);
}
