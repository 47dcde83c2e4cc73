/*
 * A value holder with one public Long id set by the constructor.
 */
package com.pririvik.app.services.core.events;

public class EmailRegistrationEvent {

	public Long id;

	public EmailRegistrationEvent(Long id) {
		this.id = id;
	}
}
