// Replacement for ActiveAndroid's From: the mutable body of a SELECT or DELETE. Each chain method
// changes this object and returns it; toSql() always puts "<action> FROM <table>" first, then the
// joins, WHERE, GROUP BY, HAVING, ORDER BY and LIMIT, whatever order they were given in.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From {

    static final String DELETE = "DELETE";

    private final String mAction;
    private final Class<? extends Model> mType;
    private final StringBuilder mJoins = new StringBuilder();
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArguments = new ArrayList<>();
    private String mGroupBy;
    private String mHaving;
    private String mOrderBy;
    private Integer mLimit;

    From(String action, Class<? extends Model> type) {
        mAction = action;
        mType = type;
    }

    public Join innerJoin(Class<? extends Model> type) {
        return new Join("INNER", type);
    }

    public Join leftJoin(Class<? extends Model> type) {
        return new Join("LEFT", type);
    }

    /**
     * Same as and(): a second where() adds to the first.
     */
    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    public From and(String clause, Object... args) {
        return append(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return append(" OR ", clause, args);
    }

    // Each clause goes in brackets, so an OR inside it stays inside it.
    private From append(String operator, String clause, Object[] args) {
        if (mWhere.length() > 0) {
            mWhere.append(operator);
        }
        mWhere.append('(').append(clause).append(')');
        Collections.addAll(mArguments, args);
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From having(String having) {
        mHaving = having;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    public String toSql() {
        return toSql(mLimit);
    }

    private String toSql(Integer limit) {
        StringBuilder sql = new StringBuilder(mAction).append(" FROM ").append(Cache.getTableName(mType)).append(mJoins);
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mGroupBy != null) {
            sql.append(" GROUP BY ").append(mGroupBy);
        }
        if (mHaving != null) {
            sql.append(" HAVING ").append(mHaving);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    /**
     * The values for the "?" placeholders, in order, as SQL text.
     */
    public String[] getArguments() {
        String[] args = new String[mArguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = Cache.toArgument(mArguments.get(i));
        }
        return args;
    }

    /**
     * Runs the query: a SELECT gives its models, a DELETE gives null.
     */
    public <T extends Model> List<T> execute() {
        return execute(mLimit);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> execute(Integer limit) {
        if (mAction.equals(DELETE)) {
            ActiveAndroid.getDatabase().execSQL(toSql(limit), getArguments());
            return null;
        }
        // The rows are read into the models that threads share while this thread holds the
        // database, so no save from another thread lands between the read and the copy
        ActiveAndroid.getDatabase().beginTransactionNonExclusive();
        try {
            List<T> entities = Cache.load((Class<T>) mType, ActiveAndroid.getDatabase().rawQuery(toSql(limit), getArguments()));
            ActiveAndroid.setTransactionSuccessful();
            return entities;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The first model of the query run with LIMIT 1, or null.
     */
    public <T extends Model> T executeSingle() {
        List<T> entities = execute(1);
        return entities.isEmpty() ? null : entities.get(0);
    }

    /**
     * The number of rows the query gives.
     */
    public int count() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) FROM (" + toSql() + ")", getArguments());
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public final class Join {

        private final String mJoin;

        private Join(String kind, Class<? extends Model> type) {
            mJoin = " " + kind + " JOIN " + Cache.getTableName(type);
        }

        public From on(String constraint) {
            mJoins.append(mJoin).append(" ON ").append(constraint);
            return From.this;
        }
    }
}
