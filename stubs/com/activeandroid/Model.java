// Replacement for ActiveAndroid's Model: a row of the table named by the subclass's @Table, keyed by
// the local _id.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;

public abstract class Model {

    Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts a new row or updates this one, and returns the _id. A unique column that replaces on
     * conflict makes an insert drop the clashing row, so the values then live under a new _id.
     */
    public Long save() {
        // The fields are read and written while this thread holds the database, as a load copies
        // rows into models, so a save from another thread can't land between and be undone
        ActiveAndroid.getDatabase().beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            for (Field field : Cache.getColumns(getClass())) {
                values.put(Cache.getColumnName(field), Cache.toArgument(field.get(this)));
            }
            String table = Cache.getTableName(getClass());
            if (mId == null) {
                mId = ActiveAndroid.getDatabase().insert(table, null, values);
                Cache.putEntity(this);
            } else {
                ActiveAndroid.getDatabase().update(table, values, Cache.getIdName(getClass()) + " = ?", new String[]{mId.toString()});
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            ActiveAndroid.endTransaction();
        }
        return mId;
    }

    public void delete() {
        ActiveAndroid.getDatabase().delete(Cache.getTableName(getClass()), Cache.getIdName(getClass()) + " = ?", new String[]{String.valueOf(mId)});
    }

    /**
     * The row with this _id, or null.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.getIdName(type) + " = ?", id).executeSingle();
    }
}
