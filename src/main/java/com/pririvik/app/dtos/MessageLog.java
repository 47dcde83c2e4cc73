/*
 * Holds one text message's id, direction flag, received and sent times, peer address, body and
 * read state. All of these are set once by the constructor and exposed only through getters.
 */
package com.pririvik.app.dtos;

import org.joda.time.DateTime;

public class MessageLog {
    private String id;
    private boolean youStarted;
    private DateTime date;
    private String address;
    private DateTime dateSent;
    private String body;
    private int read;

    public MessageLog(String id, boolean youStarted, DateTime date, String address, DateTime dateSent, String body, int read) {
        this.id = id;
        this.youStarted = youStarted;
        this.date = date;
        this.address = address;
        this.dateSent = dateSent;
        this.body = body;
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public boolean didYouStart() {
        return youStarted;
    }

    public DateTime getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public DateTime getDateSent() {
        return dateSent;
    }

    public String getBody() {
        return body;
    }

    /**
     * The read state stays the raw int passed in rather than a boolean.
     */
    public int getRead() {
        return read;
    }
}
