/*
 * Base ActiveAndroid model with helpers that read one column from an existing query, plus
 * string-resource and debug-log shortcuts. Every ids and column overload ends in the
 * three-argument column.
 */
package com.pririvik.app.model;

import android.database.Cursor;
import android.support.annotation.StringRes;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.fabric.Crashlytics;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BaseMostModel extends Model {


    public static List<Long> ids(From from) {
        return (List<Long>) ids(null, from);
    }

    public static List<Long> ids(Class<? extends BaseMostModel> clazz, From from) {
        return (List<Long>) column(clazz, from, "_id");
    }

    public static List<?> column(From from, String column) {
        return column(null, from, column);
    }

    /**
     * Keeps the query's SQL from its first FROM onward, along with its bound arguments. For
     * example, SELECT * FROM T WHERE a = ? with column _id and a class whose table is T becomes
     * SELECT T._id FROM T WHERE a = ?; the table prefix avoids ambiguity in joins.
     */
    public static List<Long> column(Class<? extends BaseMostModel> clazz, From from, String column) {
        List<Long> ids = new ArrayList<Long>();
        String sql = from.toSql();
        // replace the selected columns of the query with the single requested column
        if (clazz == null)
            sql = "SELECT " + column + " " + sql.substring(sql.indexOf("FROM"));
        else
            sql = "SELECT " + Cache.getTableName(clazz) + "." + column + " " + sql.substring(sql.indexOf("FROM"));

        try {
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, from.getArguments());
            // Each value is read as a long from the first column.
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }

            cursor.close();
        } catch (Exception e) {
            // On any exception the SQL is logged and the values read so far are returned, possibly
            // none.
            Utils.logException(e);
            Crashlytics.log(1, "SQL Query", sql);
        }

        return ids;
    }

    protected String getString(@StringRes int id) {
        // This passes a null array, so no formatting is done and the plain
        // overload of getString is used.
        return getString(id, (Object[]) null);
    }

    protected String getString(@StringRes int id, Object... formatArgs) {
        return formatArgs != null && formatArgs.length > 0 ? PririvikApplication.getContext().getString(id, formatArgs)
                : PririvikApplication.getContext().getString(id);
    }

    /**
     * Logs at debug level under a fixed default tag.
     */
    protected static void log(String string) {
        log("ABCD", string);
    }

    protected static void log(String tag, String string) {
        Log.d(tag, string);
    }

}
