/*
 * A contract for records whose notification hour is chosen, then saved.
 */
package com.pririvik.app.model.online;

import java.util.Set;

public interface SociableNotification {

    void setNotificationTime(int time);

    Set<Integer> getOverlappingSocialHours();

    Long save();

}
