/*
 * Plain holder for one event's title, description, location, attendee text, id, and start and end
 * times kept as long values.
 */
package com.pririvik.app.dtos;

@SuppressWarnings("unused")
public class Meetup {
    public String eventAttendees;
    public long eventStartTime;
    public long eventEndTime;
    public String eventLocation;
    public String eventDescription;
    public String eventTitle;
    public long eventId;

}
