/*
 * An empty class with no fields; only its type carries meaning.
 */
package com.pririvik.app.services.core.events;

public class ReachoutUpdateEvent {

	public ReachoutUpdateEvent() {
	}

}
