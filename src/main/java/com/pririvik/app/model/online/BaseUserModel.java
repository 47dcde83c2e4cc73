/*
 * Base for per-user synced records keyed by userId, with static helpers that query or delete one
 * user's rows in any subclass table. saveOnline can also push the full profile at once through the
 * single-threaded API client.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.util.Utils;

import java.util.List;

public class BaseUserModel extends BaseOnlineModel {
	
	/**
	 * userId is indexed and belongs to the uniqueUserContactGroups unique group, so a save that
	 * collides within that group replaces the existing row.
	 */
	@Expose
	@SerializedName("user_id")
	@Column(name = "user_id", uniqueGroups = "uniqueUserContactGroups", onUniqueConflict = Column.ConflictAction.REPLACE, index = true)
	public Long userId;

	@Override
	public void saveOnline() {
	    saveOnline(false);
	}

	public void saveOnline(boolean syncNow) {
	    super.saveOnline();
	    if (syncNow) {
		    PririvikApplication.apiSingleThread().updateCompleteProfile(PririvikApplication.getContext());
	    }
	}

	public void saveFromServer(BaseUserModel serverRecord) {
		super.saveFromServer(serverRecord);
		this.userId = serverRecord.userId;
    }

	public static <T extends BaseUserModel> List<T> fetchNeedsSync(Class<T> clazz, Long userId) {
		return new Select().from(clazz).where("user_id = ? and needs_sync = ?", userId, true).execute();
	}

	public static <T extends BaseUserModel> List<T> findByUserId(Class<T> clazz, Long userId) {
		return new Select().from(clazz).where("user_id = ?", userId).execute();
	}

	/**
	 * A null userId deletes nothing. With a null or empty id list, every row of that user is
	 * deleted; otherwise the rows whose id is listed are kept.
	 */
	public static void deleteExcept(Class<? extends BaseUserModel> clazz, Long userId, List<Long> ids) {
		if (userId != null) {
			From from = new Delete().from(clazz).where("user_id = ?", userId);
			if (Utils.isNotEmpty(ids)) {
				from = from.and("id NOT IN (" + Utils.concat(ids, ",") + ")");
			}
			from.execute();
		}
	}

	public static void deleteAll(Class<? extends BaseUserModel> clazz, Long userId) {
		if (userId != null) {
			new Delete().from(clazz).where("user_id = ?", userId).execute();
		}
	}
	
}
