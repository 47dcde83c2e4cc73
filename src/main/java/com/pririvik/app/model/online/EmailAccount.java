/*
 * Mail accounts linked in the app, with one row per unique email address. Credentials are sent to
 * the server but never read back, and status comes only from the server. saveFromServer copies the
 * server-visible fields onto a local row.
 */
package com.pririvik.app.model.online;

import android.support.annotation.Nullable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.enums.EmailAccountType;
import com.pririvik.app.enums.EmailStatus;
import com.pririvik.app.model.BaseModel;
import com.pririvik.app.util.Utils;

import java.util.List;

@Table(name = "email_account", id = "_id")
public class EmailAccount extends BaseOnlineModel {

	@Column(name = "email", unique = true)
	@Expose
	@SerializedName("email")
	public String email;

	@Expose(deserialize = false)
	@SerializedName("password")
	public String password;

	@Column(name = "account_type")
	@Expose
	@SerializedName("accountType")
	public EmailAccountType accountType;

	/**
	 * Stored locally and sent out, but never read from server JSON.
	 */
	@Column(name = "auth_code")
	@Expose(deserialize = false)
	@SerializedName("authCode")
	public String authCode;

	@Column(name = "incoming_mail_server")
	@Expose
	@SerializedName("incomingServer")
	public String incomingMailServer;

	/**
	 * Read from responses only, never sent.
	 */
	@Column(name = "status")
	@Expose(serialize = false)
	@SerializedName("status")
	public EmailStatus status;

	public static List<EmailAccount> fetchAll() {
		return fetchAllQuery().execute();
	}

	private static From fetchAllQuery() {
		return new Select().from(EmailAccount.class);
	}

	@Nullable
	public static EmailAccount load(Long id) {
		return BaseModel.load(EmailAccount.class, id);
	}

	@Nullable
	public static EmailAccount fetchById(Long id) {
		return BaseModel.fetchById(EmailAccount.class, id);
	}

	@Nullable
	public static EmailAccount fetchByEmail(String email) {
		return new Select().from(EmailAccount.class).where("email = ?", email).executeSingle();
	}

	/**
	 * Every account whose local _id is not in the list is deleted.
	 */
	public static void deleteExcept(List<Long> emailAccountLocalIds) {
		new Delete().from(EmailAccount.class).where("_id NOT IN (" + Utils.concat(emailAccountLocalIds, ",") + ")").execute();
	}

	public static void deleteAll() {
		deleteAll(EmailAccount.class);
	}

	public static boolean hasAccounts() {
		return fetchAllQuery().count() > 0;
	}

	public void saveFromServer(EmailAccount emailAccount) {
		// Takes the server id through super, then copies email, type, server and status; password
		// and authCode keep their local values.
		super.saveFromServer(emailAccount);

		this.email = emailAccount.email;
		this.accountType = emailAccount.accountType;
		this.incomingMailServer = emailAccount.incomingMailServer;
		this.status = emailAccount.status;

		save();
	}

	@Override
	public String toString() {
		return email;
	}
}
