/*
 * Education history entries for a user, synced with the server and kept in education_profiles.
 * saveFromServer merges a server copy into an existing row, including its nested Location. The
 * static finders read a user's visible entries, the current entry or a single entry, and
 * getSummary builds one display line.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.model.BaseModel;
import com.pririvik.app.model.enums.EducationLevel;
import com.pririvik.app.util.Utils;

import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

@Table(name = "education_profiles", id = "_id")
public class EducationProfile extends BaseUserModel implements Serializable {

	private static final long serialVersionUID = 5876941476678866102L;

	@Column(name = "cid")
	@Expose
	public Long cid;

	@Expose
	@Column(name = "level_id")
	@SerializedName("level_type_id")
	public EducationLevel educationLevel;

	@Column(name = "title")
	@Expose
	public String title;

	@Column(name = "institution")
	@Expose
	public String institution;

	@Column(name = "location")
	@Expose
	public Location location;

	@Column(name = "from_date")
	@Expose
	@SerializedName("from_date")
	public LocalDate fromDate;

	@Column(name = "to_date")
	@Expose
	@SerializedName("to_date")
	public LocalDate toDate;

	@Column(name = "is_current")
	@Expose
	@SerializedName("is_current")
	public int isCurrent;

	/**
	 * Soft-delete flag; findAll hides rows where it is not 0.
	 */
	@Column(name = "is_deleted")
	@Expose
	@SerializedName("is_deleted")
	public int isDeleted = 0;

	/**
	 * cid and isDeleted are not copied. Any exception during the copy or the save is logged and
	 * swallowed, so the row may stay unsaved.
	 */
	public void saveFromServer(EducationProfile educationProfile) {
		super.saveFromServer(educationProfile);
		try {
			this.fromDate = educationProfile.fromDate;
			this.institution = educationProfile.institution;
			this.educationLevel = educationProfile.educationLevel;
			this.isCurrent = educationProfile.isCurrent;
			this.title = educationProfile.title;
			this.toDate = educationProfile.toDate;
			// An existing Location is updated in place. A new one is saved first so it has a row
			// id before this profile refers to it, and a missing one clears the link.
			if (educationProfile.location != null) {
				if (this.location != null) {
					this.location.saveFromServer(educationProfile.location);
				} else {
					educationProfile.location.save();
					this.location = educationProfile.location;
				}
			} else {
				this.location = null;
			}
			save();
		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	public String getSummary() {
		// A level plus an institution gives "<level name> from <institution>"; otherwise the
		// result is the title, then the institution, else null. With a level but an empty
		// institution and title, the result is null.
		if (educationLevel != null && Utils.isNotEmpty(institution)) {
			return educationLevel.getName() + " from " + institution;
		} else {
			if (Utils.isNotEmpty(title)) {
				return title;
			} else if (Utils.isNotEmpty(institution)) {
				return institution;
			}
		}
		return null;
	}

	public static List<EducationProfile> findAll(Long userId) {
		// Current entries come first, then the newest from_date.
		return new Select().all().from(EducationProfile.class).where("user_id = ?", userId).and("is_deleted = ? ", 0).orderBy("is_current DESC, from_date DESC").execute();
	}

	public static EducationProfile fetchCurrent(Long userId) {
		return new Select().from(EducationProfile.class).where("user_id = ? and is_current = ?", userId, true).executeSingle();
	}

	public static EducationProfile fetchCurrentByTitle(Long userId, String title) {
		return new Select().from(EducationProfile.class).where("user_id = ? AND is_current = ? AND title = ?", userId, true, title).executeSingle();
	}

	public static EducationProfile fetchById(Long id) {
		return BaseModel.fetchById(EducationProfile.class, id);
	}

	public static EducationProfile fetchByIdOrCid(Long id, Long cid) {
		// A non-null cid wins and id is ignored; only a null cid falls back to lookup by id.
		if (cid == null) {
			return fetchById(id);
		} else {
			return new Select().from(EducationProfile.class).where("cid = ?", cid).executeSingle();
		}
	}

}
