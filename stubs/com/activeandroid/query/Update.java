// Replacement for ActiveAndroid's Update: an UPDATE of the rows of one model's table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Update {

    private final Class<? extends Model> mType;
    private final List<Object> mArguments = new ArrayList<>();
    private String mSet;
    private String mWhere;

    public Update(Class<? extends Model> type) {
        mType = type;
    }

    public Update set(String set, Object... args) {
        mSet = set;
        Collections.addAll(mArguments, args);
        return this;
    }

    public Update where(String where, Object... args) {
        mWhere = where;
        Collections.addAll(mArguments, args);
        return this;
    }

    public void execute() {
        Object[] args = new Object[mArguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = Cache.toArgument(mArguments.get(i));
        }
        ActiveAndroid.getDatabase().execSQL("UPDATE " + Cache.getTableName(mType) + " SET " + mSet
                + (mWhere == null ? "" : " WHERE " + mWhere), args);
    }
}
