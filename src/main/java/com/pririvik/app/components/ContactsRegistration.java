/*
 * Registers the phone's contacts with the server in batches of 50. The no-argument sync runs on
 * the shared single-thread executor and registers up to 50 unregistered contacts. When that call
 * completes it restarts itself, until none remain, and then fetches public holidays and
 * emergencies. The list form walks a given list the same way, by position.
 */
package com.pririvik.app.components;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.dto.ContactCompleteProfile;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.services.APIService;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.Utils;

import java.util.List;

public class ContactsRegistration {

	public static void sync() {
		String introStage = AppSettings.getIntroStage();
		// Does nothing while the intro stage is picker, while the device is offline, or while the
		// user is logged in elsewhere.
		if (!"picker".equals(introStage) && !Utils.isNetworkNotAvailable(PririvikApplication.getContext()) && !AppSettings.isLoggedInSomewhereElse()) {
			APIService.singleThreadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final List<Contact> contacts = Contact.fetchUnregistered(50);

					if (Utils.isNotEmpty(contacts)) {
						PririvikApplication.apiSingleThread().registerFriends(PririvikApplication.getContext(), contacts, new SimpleCallback<List<ContactCompleteProfile>>() {
							@Override
							public void complete(boolean success) {
								super.complete(success);
								ContactsRegistration.sync();
							}
						});
					}
					else {
						PririvikApplication.apiSingleThread().fetchPublicHolidays(PririvikApplication.getContext());
						PririvikApplication.apiV2SingleThread().fetchEmergencies(PririvikApplication.getContext());
					}
				}
			});
		}
	}

	public static void sync(final List<Contact> contacts) {
		sync(contacts, 0);
	}

	private static void sync(final List<Contact> contacts, int position) {
		// For example, 120 contacts are sent as 0 to 50, 50 to 100 and 100 to 120. Position 120
		// then gives an empty sublist and the chain stops.
		final int lastPosition = Math.min(position + 50, contacts.size());
		final List<Contact> subListContacts = contacts.subList(position, lastPosition);

		if (!Utils.isEmpty(subListContacts)) {
			PririvikApplication.apiSingleThread().registerFriends(PririvikApplication.getContext(), subListContacts, new SimpleCallback<List<ContactCompleteProfile>>() {
				@Override
				public void complete(boolean success) {
					super.complete(success);
					ContactsRegistration.sync(contacts, lastPosition);
				}
			});
		}
	}
}
