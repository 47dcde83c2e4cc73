/*
 * Declares the Retrofit endpoints of the second server API version. They cover status, logging,
 * replenishment, email client accounts and emergencies, and each one is asynchronous through its
 * Callback.
 */
package com.pririvik.app.core;

import com.google.gson.JsonObject;
import com.pririvik.app.dtos.EmailAccountWrapper;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.model.online.Emergency;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IPririvikAPIV2 {

	@POST("/status")
	public void postStatus(@Header("Authorization") String authorization, @Body JsonObject data, Callback<JsonObject> callback);

	/**
	 * Unlike the other calls, this one sends no Authorization header.
	 */
	@POST("/log")
	public void log(@Body JsonObject data, Callback<JsonObject> callback);

	/**
	 * Retrofit turns the DateTime into its string form for the last_fetched query value.
	 */
	@GET("/replenishment")
	public void fetchReplenishment(@Header("Authorization") String authorization, @Query("last_fetched") DateTime lastFetched, Callback<JsonObject> callback);

	@POST("/emailclient")
	public void registerEmailAccount(@Header("Authorization") String authorization, @Body EmailAccount emailAccount, Callback<EmailAccount> callback);

	/**
	 * PATCH with the account as the body and its id in the path.
	 */
	@PATCH("/emailclient/{id}")
	public void patchEmailAccount(@Header("Authorization") String authorization, @Body EmailAccount emailAccount, @Path("id") long id, Callback<EmailAccount> callback);

	@GET("/emailclient")
	public void fetchEmailAccounts(@Header("Authorization") String authorization, Callback<EmailAccountWrapper> callback);

	/**
	 * Deletes by path id and still parses an EmailAccount from the reply.
	 */
	@DELETE("/emailclient/{id}")
	public void deleteEmailAccount(@Header("Authorization") String authorization, @Path("id") long id, Callback<EmailAccount> callback);

	/**
	 * The filter string is sent as a query value, and the reply is parsed into a single Emergency.
	 */
	@GET("/emergency")
	public void fetchEmergencies(@Header("Authorization") String authorization, @Query("filter") String filter, Callback<Emergency> callback);
}
