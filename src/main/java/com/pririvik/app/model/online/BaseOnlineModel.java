/*
 * Base for models that mirror server records: saveOnline flags the row for sync before saving, and
 * the api accessors return the application's shared API clients.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.BaseModel;
import com.pririvik.app.services.APIService;
import com.pririvik.app.services.APIServiceV2;

import java.io.Serializable;

public class BaseOnlineModel extends BaseModel implements Serializable {

	@Column(name = "needs_sync")
	public boolean needsSync;

	public void saveOnline() {
		needsSync = true;
		save();
	}

	public void saveFromServer(BaseOnlineModel serverRecord) {
		// Copies only the server id and does not save, so subclasses call this first and save
		// afterwards.
		this.id = serverRecord.id;
	}

	public APIService api() {
		return PririvikApplication.api();
	}

	public APIServiceV2 apiV2() {
		return PririvikApplication.apiV2();
	}

}
