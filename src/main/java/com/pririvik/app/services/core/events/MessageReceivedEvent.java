/*
 * A value holder with two public strings, number and message, stored as given.
 */
package com.pririvik.app.services.core.events;

public class MessageReceivedEvent {

	public String number;
	public String message;

	public MessageReceivedEvent(String number, String message) {
		this.number = number;
		this.message = message;
	}
}
