/*
 * Holds one address book entry's name, photo, lookup key and how often and when it was last
 * contacted.
 */
package com.pririvik.app.dtos;

import org.joda.time.DateTime;

public class ABContact {
    public String name;
    public String photo;
    public String lookup;
    public int timesContacted;
    public DateTime lastTimeContacted;
}
