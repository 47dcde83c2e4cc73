// Replacement for ActiveAndroid's Select: starts a SELECT of whole models or of the given columns.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Select {

    private final String[] mColumns;
    private boolean mDistinct;

    /**
     * Without columns every column of the FROM table is selected.
     */
    public Select(String... columns) {
        mColumns = columns;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public Select all() {
        return this;
    }

    public From from(Class<? extends Model> type) {
        String columns = mColumns.length == 0 ? Cache.getTableName(type) + ".*" : String.join(", ", mColumns);
        return new From((mDistinct ? "SELECT DISTINCT " : "SELECT ") + columns, type);
    }
}
