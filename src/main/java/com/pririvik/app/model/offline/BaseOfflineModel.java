/*
 * Shared base for the offline tables; deleteAll removes every row of the given model's table.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.query.Delete;
import com.pririvik.app.model.BaseMostModel;

public class BaseOfflineModel extends BaseMostModel {
    public static void deleteAll(Class<? extends BaseOfflineModel> clazz) {
        new Delete().from(clazz).execute();
    }
}
