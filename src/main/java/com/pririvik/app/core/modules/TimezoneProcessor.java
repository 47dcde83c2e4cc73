/*
 * Looks up and stores time zones for contacts and locations without blocking the caller. A lazily
 * created single instance owns one single-thread executor, so every queued lookup runs one at a
 * time in submission order. The batch pass queues a task that fetches contacts lacking a time zone
 * and queues a per-contact task for each. Each per-contact or per-location task reloads the record
 * by id, asks TimezoneFinder using its city and country, and saves the result.
 */
package com.pririvik.app.core.modules;

import com.pririvik.app.googleapis.TimezoneFinder;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Location;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TimezoneProcessor {
    private static TimezoneProcessor timezoneProcessor;
    private Executor executor = Executors.newSingleThreadExecutor();

    public static TimezoneProcessor instance() {
        if (timezoneProcessor == null) {
            timezoneProcessor = new TimezoneProcessor();
        }
        return timezoneProcessor;
    }

    void updateContactsTimezone() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Contact> contacts = Contact.fetchWhereTimezoneIsEmpty();
                for (Contact contact : contacts) {
                    // These per-contact tasks join the back of the same queue, so they start only
                    // after this batch task has finished.
                    updateContactTimezone(contact.getId());
                }
            }
        });
    }

    public void updateContactTimezone(final Long contactId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reloading by id inside the task picks up the record as stored when the task
                // runs, and a record gone by then is skipped.
                Contact contact = Contact.load(contactId);
                if (contact != null) {
                    contact.timezone = TimezoneFinder.findTimezone(contact.getCityCountry());
                    contact.save();
                }
            }
        });
    }

    public void updateLocationTimezone(final Long locationId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Location location = Location.load(locationId);
                if (location != null) {
                    location.timezone = TimezoneFinder.findTimezone(location.getCityCountry());
                    location.saveOnline();
                }
            }
        });
    }
}
