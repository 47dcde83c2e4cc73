/*
 * Adds a server id column and static query helpers to ActiveAndroid models. fetchById matches the
 * id column while load matches _id, and the list variants join the ids with commas into an IN
 * clause.
 */
package com.pririvik.app.model;

import android.support.annotation.Nullable;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.pririvik.app.util.Utils;

import java.util.List;

public abstract class BaseModel extends BaseMostModel {

    /**
     * Unique and indexed; REPLACE on conflict means saving a row with an existing id replaces the
     * stored row.
     */
    @Expose
    @Column(name = "id", index = true, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public Long id;

    public static <T extends BaseModel> T fetchById(Class<T> clazz, Long id) {
        if (id == null) return null;
        return new Select().from(clazz).where("id = ?", id).executeSingle();
    }

    public static <T extends BaseModel> List<T> fetchById(Class<T> clazz, List<Long> ids) {
        return new Select().from(clazz).where("id IN (" + Utils.concat(ids, ",") + ")").execute();
    }

    /**
     * Counts by loading every row and taking the size of the list.
     */
    public static int count(Class<? extends BaseModel> clazz) {
        return new Select().from(clazz).execute().size();
    }

    public static void deleteAll(Class<? extends BaseModel> clazz) {
        new Delete().from(clazz).execute();
    }

    public static <T extends BaseModel> List<T> load(Class<T> clazz, List<Long> ids) {
        return load(clazz, ids, null);
    }

    /**
     * orderBy is applied only when non-empty; ids 3 and 7 with name give WHERE _id IN (3,7) ORDER
     * BY name.
     */
    public static <T extends BaseModel> List<T> load(Class<T> clazz, List<Long> ids, @Nullable String orderBy) {
        From from = new Select().from(clazz).where("_id IN (" + Utils.concat(ids, ",") + ")");
        if (Utils.isNotEmpty(orderBy)) from = from.orderBy(orderBy);
        return from.execute();
    }

}
