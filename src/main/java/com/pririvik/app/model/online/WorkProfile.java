/*
 * Stores one entry of a user's work history as a local row and as server JSON. saveFromServer
 * merges a server record into an existing row, including its nested Location, and saves it. The
 * static queries read a user's entries by the current flag, by title, by local id or by cid.
 * Deletion is a flag in is_deleted that fetchAll filters out.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.model.BaseModel;
import com.pririvik.app.util.Utils;

import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

@Table(name = "work_profiles", id = "_id")
public class WorkProfile extends BaseUserModel implements Serializable {

    private static final long serialVersionUID = -1263282957224006359L;

    @Expose
    @Column(name = "company")
    public String company;

    @Expose
    @Column(name = "location")
    public Location location;

    @Expose
    @SerializedName("from_date")
    @Column(name = "from_date")
    public LocalDate fromDate;

    @Expose
    @SerializedName("is_current")
    @Column(name = "is_current")
    public int isCurrent;

    /**
     * 1 marks the entry as deleted; fetchAll returns only rows where this is 0.
     */
    @Column(name = "is_deleted")
    @SerializedName("is_deleted")
    @Expose
    public int isDeleted = 0; //zero or one

    @SerializedName("title")
    @Expose
    @Column(name = "title")
    public String title;

    @Expose
    @SerializedName("to_date")
    @Column(name = "to_date")
    public LocalDate toDate;

    /**
     * Alternate key: fetchByIdOrCid matches on it whenever a cid is supplied.
     */
    @Expose
    @Column(name = "cid")
    public Long cid;

    public void saveFromServer(WorkProfile serverRecord) {
        // Any exception is logged and swallowed, so the row may be left partly assigned and
        // unsaved, and the caller gets no signal.
        try {
            // isDeleted and cid are not copied from the server record.
            super.saveFromServer(serverRecord);

            this.company = serverRecord.company;
            this.fromDate = serverRecord.fromDate;
            this.isCurrent = serverRecord.isCurrent;
            this.title = serverRecord.title;
            this.toDate = serverRecord.toDate;

            if (serverRecord.location != null) {
                // An existing Location is updated in place and keeps its own row.
                if (this.location != null) {

                    this.location.saveFromServer(serverRecord.location);
                } else {
                    // A new Location is saved first so that it exists as its own row before this
                    // profile refers to it.
                    serverRecord.location.save();
                    this.location = serverRecord.location;
                }
            } else {

                //location in server record is null, so we set it to null
                this.location = null;
            }

            this.save();
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * "Engineer" and "Acme" give "Engineer @ Acme"; only a title gives the title, only a company
     * gives the company, and neither gives null.
     */
    public String getSummary() {
        if (Utils.isNotEmpty(this.title) && Utils.isNotEmpty(this.company)) {

            return this.title + " @ " + this.company;
        } else {
            return
                    Utils.isNotEmpty(this.title) ? this.title
                            : Utils.isNotEmpty(this.company) ? this.company : null;
        }
    }

    public static List<WorkProfile> fetchAll(Long userProfileId) {

        // Current jobs come first, and within each group the latest start date comes first.
        return new Select().all()
                .from(WorkProfile.class)
                .where("user_id = ?", userProfileId)
                .and("is_deleted = ? ", 0)
                .orderBy("is_current DESC, from_date DESC")
                .execute();
    }

    public static WorkProfile fetchById(Long id) {

        return BaseModel.fetchById(WorkProfile.class, id);
    }

    public static List<WorkProfile> fetchCurrent(Long userProfileId) {
        // Unlike fetchAll, this query does not filter on is_deleted, so flagged entries are
        // included.
        return new Select().from(WorkProfile.class).
                where("user_id = ? and is_current = ?", userProfileId, true).execute();
    }

    public static WorkProfile fetchCurrentByTitle(Long userProfileId, String title) {
        // Returns a single row, or null when no current entry has exactly this title.
        return new Select().from(WorkProfile.class).
                where("user_id = ? AND is_current = ? AND title = ?", userProfileId, true, title).
                executeSingle();
    }

    public static WorkProfile fetchByIdOrCid(Long id, Long cid) {
        // With a null cid the lookup uses the local id; otherwise it matches only on cid and
        // ignores id.
        return (cid == null) ? fetchById(id) :

                new Select().
                        from(WorkProfile.class).
                        where("cid = ?", cid).executeSingle();
    }
}
