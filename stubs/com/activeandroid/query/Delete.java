// Replacement for ActiveAndroid's Delete: starts a DELETE; the From's execute() runs it.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> type) {
        return new From(From.DELETE, type);
    }
}
