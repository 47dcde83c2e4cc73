/*
 * Caches a timezone id for each address, storing and looking up addresses in upper case so that
 * matches ignore letter case.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "address_timezone", id = "_id")
public class AddressTimezone extends BaseOfflineModel {

    @Column(index = true, unique = true)
    String address;
    @Column(name = "timezone_id")
    String timezoneId;

    public AddressTimezone() {
    }

    public AddressTimezone(String address, String timezoneId) {
        this.address = address.toUpperCase();
        this.timezoneId = timezoneId;
    }

    public static String fetchByAddress(String address) {
        // Upper-casing here must match the constructor. The method returns null when no row
        // exists, and a null address throws.
        AddressTimezone dbAddressTimezone = new Select().from(AddressTimezone.class).where("address = ?", address.toUpperCase()).executeSingle();
        return dbAddressTimezone == null ? null : dbAddressTimezone.timezoneId;
    }
}
