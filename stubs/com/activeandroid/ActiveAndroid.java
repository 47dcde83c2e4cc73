// Replacement for ActiveAndroid (an ORM over Android's SQLiteDatabase): opens the database and
// makes a table for each model class it is given.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public final class ActiveAndroid {

    private static final String DATABASE_NAME = "pririvik.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates the missing tables and indexes of the given @Table classes.
     */
    @SafeVarargs
    public static void initialize(Context context, Class<? extends Model>... models) {
        sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        Cache.clear();
        for (Class<? extends Model> type : models) {
            createTable(type);
        }
        sDatabase.setVersion(DATABASE_VERSION);
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    public static void beginTransaction() {
        sDatabase.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDatabase.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDatabase.endTransaction();
    }

    private static void createTable(Class<? extends Model> type) {
        String table = Cache.getTableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (").append(Cache.getIdName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : Cache.getColumns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(Cache.getColumnName(field)).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
            }
        }
        sDatabase.execSQL(sql.append(')').toString());
        for (Field field : Cache.getColumns(type)) {
            if (field.getAnnotation(Column.class).index()) {
                String name = Cache.getColumnName(field);
                sDatabase.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + name + " ON " + table + " (" + name + ")");
            }
        }
    }

    // Dates, times and enums are kept as text, booleans and model references as integers.
    private static String sqlType(Class<?> type) {
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return type.isPrimitive() || Number.class.isAssignableFrom(type) || Model.class.isAssignableFrom(type) ? "INTEGER" : "TEXT";
    }
}
