/*
 * Imports the device address book into local Contact rows on one background thread and keeps them
 * current. Each run first loads emails, phone numbers, birthdays and group memberships into maps
 * keyed by the provider contact id. It then walks a contacts cursor, matches each row to a stored
 * Contact, creates or updates it, and saves changes in batched transactions that each post a
 * ContactsProcessedEvent. A run handles either one newly added contact URI or a full pass, and the
 * first run adds small family, friends and coworkers group passes before the full pass. A full
 * pass records its start time and version so later passes read only changed contacts, then
 * reconciles the stored contacts against the whole address book.
 */
package com.pririvik.app.core.modules;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.pririvik.app.Callback;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.components.ContactsRegistration;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.googleapis.TimezoneFinder;
import com.pririvik.app.model.offline.ContactNameSoundex;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.util.AccountUtils;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.Equal;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ContactProcessor {

    /**
     * Stored in AppSettings after each full pass. While the stored value is lower, getCursor drops
     * the last-updated filter so every contact is read, and each existing contact gets its soundex
     * names and auto tags rebuilt; raising this number forces that rebuild once on the next full
     * pass.
     */
    private static final int CONTACT_PROCESSOR_VERSION = 2;

    private static ContactProcessor contactProcessor;

    /**
     * Lazily creates one shared instance, so every caller feeds the same single-thread executor
     * and the same group id fields.
     */
    public static ContactProcessor instance() {
        if (contactProcessor == null) {
            contactProcessor = new ContactProcessor();
        }
        return contactProcessor;
    }

    /**
     * One worker thread: runs queue up and never overlap, so the group id fields and the
     * AppSettings values this class writes are touched by one run at a time.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Processes only the contact at newContactUri; newContact=true gives rows created here the
     * inner-circle values and skips both the last-updated filter and the deletion sweep.
     */
    public void processNewContact(final Uri newContactUri) {
        execute(newContactUri, true, false, null);
    }

    public void processUpdates(boolean firstRun) {
        processUpdates(firstRun, null);
    }

    /**
     * Full pass over the address book; with firstRun the family, friends and coworkers group
     * passes run first. The callback gets false at once when contacts permission is missing,
     * otherwise true from the worker thread after all follow-up work.
     */
    public void processUpdates(boolean firstRun, Callback<Boolean> completedCallback) {
        execute(null, false, firstRun, completedCallback);
    }

    private void execute(final Uri newContactUri, final boolean newContact, final boolean isFirstRun, final Callback<Boolean> completedCallback) {
        // Permission is checked on the caller's thread before anything is queued, so a denied run
        // never queries the provider.
        if (PririvikApplication.permissionDenied(Manifest.permission.READ_CONTACTS)) {
            if (completedCallback != null) {
                completedCallback.call(false);
            }
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountUtils.UserProfile userProfile = AccountUtils.getUserProfile(PririvikApplication.getContext());
                DateTime start = DateTime.now();
                // The four maps are built once per run and shared by every processContacts pass
                // below. getGroups must run before the first-run checks because it fills
                // familyGroupIds, friendsGroupIds and coworkersGroupIds.
                Map<Long, List<String>> emailsMap = getEmails();
                Map<Long, List<String>> groupsMap = getGroups();
                Map<Long, List<String>> phoneNumbersMap = getPhoneNumbers();
                Map<Long, LocalDate> birthdayMap = getBirthdays();
                if (newContactUri != null) {
                    processContacts(userProfile.getPhone(), emailsMap, groupsMap, phoneNumbersMap, birthdayMap, newContactUri, null, newContact);
                } else {
                    // On the first run each matching group gets its own pass; getCursor limits
                    // such a pass to five members, most contacted first, so those contacts are
                    // saved and announced before the long full pass. If the full pass reads them
                    // again, they match the stored rows and take the update path.
                    if (isFirstRun) {
                        if (familyGroupIds != null) {
                            processContacts(userProfile.getPhone(), emailsMap, groupsMap, phoneNumbersMap, birthdayMap, null, familyGroupIds, false);
                        }
                        if (friendsGroupIds != null) {
                            processContacts(userProfile.getPhone(), emailsMap, groupsMap, phoneNumbersMap, birthdayMap, null, friendsGroupIds, false);
                        }
                        if (coworkersGroupIds != null) {
                            processContacts(userProfile.getPhone(), emailsMap, groupsMap, phoneNumbersMap, birthdayMap, null, coworkersGroupIds, false);
                        }
                    }
                    // The full pass runs last and is the only call with groupIds null and
                    // newContact false, so it alone stores the version and timestamp and runs the
                    // deletion sweep.
                    processContacts(userProfile.getPhone(), emailsMap, groupsMap, phoneNumbersMap, birthdayMap, null, null, false);
                }
                // These follow-ups start only after every pass of this run has saved, on the same
                // worker thread, which also calls the callback below.
                PririvikApplication.apiSingleThread().updateCompleteProfile(PririvikApplication.getContext());
                ContactsRegistration.sync();
                if (PririvikApplication.isInDebugMode()) {
                    Log.d("Test", ((DateTime.now().getMillis() - start.getMillis()) / 1000d) + " secs");
                }
                TimezoneProcessor.instance().updateContactsTimezone();
                if (completedCallback != null) {
                    completedCallback.call(true);
                }
            }
        });

    }

    /**
     * Writes one batch inside a single non-exclusive transaction. Whether a contact is new is read
     * before save() because save assigns the id; auto tags and soundex names need that id, so they
     * are added after the save. Existing contacts in the batch get their tags and names handled in
     * processContacts instead.
     */
    private void saveContacts(List<Contact> contacts) {
        ActiveAndroid.getDatabase().beginTransactionNonExclusive();
        for (Contact saveContact : contacts) {
            boolean newCont = saveContact.getId() == null;
            saveContact.save();
            if (newCont) {
                addAutoTags(saveContact);
                ContactNameSoundex.setContactEncodedNames(saveContact);
            }
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
        // One event per batch lets listeners refresh while later batches are still being read.
        EventBus.getDefault().post(new ContactsProcessedEvent());
        // The list belongs to processContacts, which keeps filling it for the next batch, so
        // clearing here resets the count used by the batch size check.
        contacts.clear();
    }

    /**
     * Runs one pass over the cursor from getCursor: groupIds set means a group pass, newContactUri
     * set means a single contact, neither means the full pass. Each row either becomes a new
     * Contact filled from the maps and cursor, or updates a stored one matched by provider id or
     * lookup key. A row that throws is logged and skipped without stopping the pass.
     */
    private void processContacts(String superProfilePhone,
                                 Map<Long, List<String>> emailsMap,
                                 Map<Long, List<String>> groupsMap,
                                 Map<Long, List<String>> phoneNumbersMap,
                                 Map<Long, LocalDate> birthdayMap, final Uri newContactUri, final String groupIds, final boolean newContact) {
        // The super profile feeds the second self check below, which compares server-formatted
        // numbers with its phoneId, while superProfilePhone is compared with the raw numbers.
        UserProfile userProfile = UserProfile.getSuperProfile();
        DateTime processStartTime = DateTime.now();
        Cursor cursor = getCursor(newContactUri, groupIds, newContact, true);
        if (cursor != null && PririvikApplication.isInDebugMode()) {
            Log.d("Test", "Contacts " + cursor.getCount());
        }
        if (cursor != null) {
            Long userId = PririvikApplication.getSuperUserId();
            List<Contact> contacts = new ArrayList<>();
            // First batch threshold; raised to 100 after the first flush.
            int sizeToBeProcessed = 20;
            while (cursor.moveToNext()) {
                try {
                    Long addressBookId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    if (addressBookId == null) {
                        continue;
                    }
                    String lookUpKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    List<String> unformattedPhoneNumbers = phoneNumbersMap.get(addressBookId);
                    // Skip the user's own contact entry
                    if (unformattedPhoneNumbers != null && superProfilePhone != null && unformattedPhoneNumbers.contains(superProfilePhone)) {
                        continue;
                    }
                    List<String> phoneNumbersList = Utils.formatPhoneNumberForServer(unformattedPhoneNumbers);
                    if (phoneNumbersList != null && userProfile != null && Utils.isNotEmpty(userProfile.phoneId) && phoneNumbersList.contains(userProfile.phoneId)) {
                        continue;
                    }
                    String emails = Utils.concat(emailsMap.get(addressBookId), ",");
                    // Groups are sorted before joining so the stored string stays the same when
                    // the provider returns memberships in another order; otherwise the contact
                    // would look changed and have its tags rebuilt on every pass. Example:
                    // memberships read as Work then Family are stored as "Family, Work".
                    List<String> groupList = groupsMap.get(addressBookId);
                    if (groupList != null) {
                        Collections.sort(groupList);
                    }
                    String groups = Utils.concat(groupList, ", ");
                    String phoneNumbers = Utils.concat(phoneNumbersList, ",");
                    LocalDate birthday = birthdayMap.get(addressBookId);

                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String photo = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                    // Lookup by either the provider id or the lookup key; a null result is the
                    // only path that creates a Contact.
                    Contact contact = Contact.fetchByAddressBookIdOrKey(addressBookId, lookUpKey);
                    if (contact == null) {
                        contact = new Contact();
                        contact.addressBookId = addressBookId;
                        contact.lookUpKey = lookUpKey;
                        contact.emails = emails;
                        contact.groups = groups;
                        contact.phoneNumbers = phoneNumbers;
                        contact.unformattedNumbers = Utils.concat(unformattedPhoneNumbers, ",");
                        contact.country = Utils.getCountryFromNumber(unformattedPhoneNumbers);
                        contact.name = name;
                        contact.photo = photo;
                        contact.userId = userId;
                        // New rows start with needsSync false, unlike rows whose identity fields
                        // change below.
                        contact.needsSync = false;
                        // Only rows created through processNewContact get these values; contacts
                        // first seen in a group or full pass keep the defaults.
                        if (newContact) {
                            contact.isInnerCircle = 1;
                            contact.bucketSize = 2.0F;
                        }
                        contact.birthday = birthday;
                        contact.lastContactMethod = ContactMethod.OTHER;
                        // The provider's counters are stored first and may then be replaced by
                        // assessContactMethod with the newest call or message from the logs. A
                        // LAST_TIME_CONTACTED of 0 becomes the 1970 epoch here, which
                        // assessContactMethod clears.
                        contact.timesContacted = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
                        contact.lastTimeContacted = new DateTime(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED)));
                        assessContactMethod(contact);
                        contact.timezone = TimezoneFinder.findTimezone(contact.getCityCountry());
                        // New contacts are only buffered here; their tags and soundex names are
                        // added by saveContacts once the row has an id.
                        contacts.add(contact);
                        if (PririvikApplication.isInDebugMode()) {
                            Log.d(getClass().getSimpleName(), "New Contact Processed " + contact.name);
                        }
                    } else {
                        boolean processName = false;
                        boolean processTags = false;
                        boolean needSave = false;
                        UserProfile contactUserProfile = contact.getUserProfile();
                        // When the address book has no photo the linked profile's photo is used,
                        // so the comparison below does not see a change between the two on every
                        // pass.
                        if (Utils.isEmpty(photo) && contactUserProfile != null) {
                            photo = contactUserProfile.photo;
                        }
                        // Photo, groups and birthday changes are saved locally but do not set
                        // needsSync; only the identity fields in the next block do.
                        if (Equal.not(contact.photo, photo) || Equal.not(contact.groups, groups) || Equal.not(contact.birthday, birthday)) {
                            contact.photo = photo;
                            // Checked before groups is overwritten, otherwise the tag rebuild
                            // would never be triggered.
                            if (Equal.not(contact.groups, groups)) {
                                processTags = true;
                            }
                            contact.groups = groups;
                            contact.birthday = birthday;
                            needSave = true;
                            if (PririvikApplication.isInDebugMode()) {
                                Log.d(getClass().getSimpleName(), "Updated Contact Processed " + contact.name);
                            }
                        }

                        if (!contact.name.equals(name)) {
                            processName = true;
                        }
                        // A missing provider id, an invalid row, a new name, or different phone
                        // numbers or emails revalidate the contact, refresh those fields and set
                        // needsSync. These assignments must come before the soundex step below so
                        // the encoded names use the new name.
                        if (contact.addressBookId == null || !contact.isValid() || processName || Equal.not(phoneNumbers, contact.phoneNumbers) || Equal.not(emails, contact.emails)) {
                            contact.setValid(true);
                            contact.name = name;
                            contact.phoneNumbers = phoneNumbers;
                            contact.emails = emails;
                            contact.addressBookId = addressBookId;
                            contact.unformattedNumbers = Utils.concat(unformattedPhoneNumbers, ",");
                            contact.needsSync = true;
                            needSave = true;
                        }
                        if (needSave) {
                            contacts.add(contact);
                        }
                        // Soundex names and auto tags of an existing contact are rewritten right
                        // away, outside the batch transaction, when its name or groups changed or
                        // while the stored version is behind. Auto-added tags are removed through
                        // Tag.deleteAutoAddedByContactId and rebuilt from the current groups
                        // string, so a group the contact has left does not keep its tag.
                        int contactProcessorVersion = AppSettings.getContactProcessorVersion();
                        if (processName || contactProcessorVersion < CONTACT_PROCESSOR_VERSION) {
                            ContactNameSoundex.setContactEncodedNames(contact);
                        }

                        if (processTags || contactProcessorVersion < CONTACT_PROCESSOR_VERSION) {
                            Tag.deleteAutoAddedByContactId(contact.getId());
                            addAutoTags(contact);
                        }
                    }
                    if (PririvikApplication.isInDebugMode()) {
                        Log.d(getClass().getSimpleName(), "Contact Processed " + contact.name);
                    }
                    // Rows are buffered and written in batches. The first batch is flushed after
                    // 20 contacts and every later batch after 100, so the first
                    // ContactsProcessedEvent arrives early. A batch is also flushed when the
                    // cursor reaches its last row, and what is left once the rows run out.
                    if (contacts.size() < sizeToBeProcessed && !cursor.isLast()) {
                        continue;
                    }
                    sizeToBeProcessed = 100;
                    saveContacts(contacts);
                } catch (Exception e) {
                    Utils.logException(e);
                }

            }
            // Rows still buffered when the loop ends, for instance because the last row was
            // skipped or threw before the isLast check, are saved here.
            if (!contacts.isEmpty()) {
                saveContacts(contacts);
            }
            cursor.close();
            // Only a full pass records the update time, stores the version and sweeps deletions.
            // processStartTime was taken before the query, so contacts edited during this run
            // still count as newer next time. While the version is behind, the full pass reads
            // every contact.
            if (groupIds == null && !newContact) {
                AppSettings.setContactProcessorVersion(CONTACT_PROCESSOR_VERSION);
                AppSettings.setLastContactsUpdateProcessTime(processStartTime);
                // The sweep query passes getAllColumns=false, which also keeps getCursor from
                // adding the last-updated filter, so it lists every current contact and not only
                // the changed ones.
                cursor = getCursor(newContactUri, groupIds, newContact, false);
                if (cursor != null) {
                    List<Long> addressBookIds = new ArrayList<>();
                    List<String> lookupKeys = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        addressBookIds.add(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                        lookupKeys.add(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                    }
                    cursor.close();
                    // The id and lookup key lists of the whole address book go to
                    // Contact.markDeletedExcept, and ContactNameSoundex.deleteExcept gets the
                    // local ids that still match them, so records outside that set are handled as
                    // gone from the provider.
                    Contact.markDeletedExcept(addressBookIds, lookupKeys);
                    ContactNameSoundex.deleteExcept(Contact.fetchIdsByAddressBookIdsOrKeys(addressBookIds, lookupKeys));
                }
            }
        }
    }

    private void setTempData(Contact contact) {
        switch (contact.getId().intValue()) {
            case 1:
                contact.name = "Alina";
                contact.unformattedNumbers = "(555)-010-0001";
                contact.emails = "alina@mail.example";
                contact.lastTimeContacted = DateTime.now().minusDays(2);
                contact.lastContactMethod = ContactMethod.INCOMING_CALL;
                break;
            case 2:
                contact.name = "Bert Sample";
                contact.unformattedNumbers = "(555)-010-0002";
                contact.emails = "bert.sample@mail.example";
                contact.lastTimeContacted = DateTime.now().minusDays(4);
                contact.lastContactMethod = ContactMethod.INCOMING_MESSAGE;
                break;
            case 3:
                contact.name = "Clara Demo";
                contact.unformattedNumbers = "(555)-010-0003";
                contact.emails = "clara.demo@mail.example";
                contact.lastTimeContacted = DateTime.now().minusDays(6);
                contact.lastContactMethod = ContactMethod.OTHER;
                break;
            case 4:
                contact.name = "Dario";
                contact.unformattedNumbers = "(555)-010-0004";
                contact.emails = "dario@mail.example";
                contact.lastTimeContacted = DateTime.now().minusDays(14);
                contact.lastContactMethod = ContactMethod.OUTGOING_MESSAGE;
                break;
            case 5:
                contact.name = "Ethan Placeholder";
                contact.unformattedNumbers = "(555)-010-0005";
                contact.emails = "ethan.placeholder@mail.example";
                contact.lastTimeContacted = DateTime.now().minusMonths(1);
                contact.lastContactMethod = ContactMethod.OUTGOING_CALL;
                break;
            case 6:
                contact.name = "Fiona Test";
                break;
            case 7:
                contact.name = "Gus Mock";
                break;
            case 8:
                contact.name = "Hugo";
                break;
            case 9:
                contact.name = "Iris Fake";
                break;
            case 10:
                contact.name = "Jolene";
                break;
            case 11:
                contact.name = "Kara Dummy";
                break;
            case 12:
                contact.name = "Lara Stub";
                break;
            case 13:
                contact.name = "Milo Trial";
                break;
            case 14:
                contact.name = "Nora Draft";
                break;
            case 15:
                contact.name = "Oscar Pilot";
                break;
            case 16:
                contact.name = "Pia Model";
                break;
            case 17:
                contact.name = "Quinn Proto";
                break;
            case 18:
                contact.name = "Rosa Figure";
                break;
            case 19:
                contact.name = "Sven Token";
                break;
            case 20:
                contact.name = "Tara Instance";
                break;
            case 21:
                contact.name = "Uma Specimen";
                break;
            case 22:
                contact.name = "Viktor";
                break;
            case 23:
                contact.name = "Wanda Mockup";
                break;
        }
        contact.save();
    }

    /**
     * Creates one tag per group name from contact.getGroups(), passing true as the third argument
     * on every call; a contact with no groups gets none. The contact must already be saved because
     * getId() is used.
     */
    private void addAutoTags(Contact contact) {
        String[] groupsArray = contact.getGroups();
        if (groupsArray != null) {
            for (String group : groupsArray) {
                Tag.createTag(contact.getId(), group, true);
            }
        }
    }

    /**
     * Builds and runs the contacts query. Returns null when a group has no members or when any
     * step throws, and callers treat null as nothing to process.
     */
    @Nullable
    private Cursor getCursor(Uri newContactUri, String groupIds, boolean newContact, boolean getAllColumns) {
        try {
            Cursor cursor;
            // Without a specific URI the whole contacts table is queried.
            if (newContactUri == null) {
                newContactUri = ContactsContract.Contacts.CONTENT_URI;
            }
            // Most contacted first, then by name, so the earliest batches hold the contacts with
            // the highest TIMES_CONTACTED.
            String sortOrder = ContactsContract.Contacts.TIMES_CONTACTED + " DESC, " + ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC";
            String[] projection;
            // Full, group and single-contact passes read all six columns; the deletion sweep needs
            // only the id and lookup key.
            if (getAllColumns) {
                projection = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI,
                        ContactsContract.Contacts.TIMES_CONTACTED,
                        ContactsContract.Contacts.LAST_TIME_CONTACTED
                };
            } else {
                projection = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                };
            }
            // Rows with an empty display name and the device owner's own profile row are left out
            // of every query.
            String selection = ContactsContract.Contacts.DISPLAY_NAME + "<>''" + " AND " + ContactsContract.Contacts.IS_USER_PROFILE + " = 0";
            // Group pass: member contact ids are read from the Data table first and inlined into
            // an IN clause, then only the top five by times contacted are returned. Example:
            // groupIds "3,7" with members 12 and 40 gives _ID in(12,40) and LIMIT 5.
            if (groupIds != null) {
                String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " in (" + groupIds + ") "
                        + "AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";

                // LIMIT 999 is appended through the sort order argument, so at most 999 membership
                // rows feed the IN list.
                Cursor groupCursor = PririvikApplication.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID}, where, null, "display_name COLLATE LOCALIZED ASC LIMIT 999");
                String contactIds = "";
                while (groupCursor.moveToNext()) {
                    if (!contactIds.isEmpty()) {
                        contactIds += ",";
                    }
                    contactIds += groupCursor.getString(0);
                }
                groupCursor.close();
                if (contactIds.isEmpty()) {
                    return null;
                }
                selection += " AND " + ContactsContract.Contacts._ID + " in(" + contactIds + ")";
                sortOrder += " LIMIT 5";
            } else if (!newContact && Utils.hasJellybeanMR2() && getAllColumns) {
                DateTime lastContactsUpdateProcessTime = AppSettings.getLastContactsUpdateProcessTime();
                if (lastContactsUpdateProcessTime != null && AppSettings.getContactProcessorVersion() >= CONTACT_PROCESSOR_VERSION) {
                    selection += " AND " + ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > " + lastContactsUpdateProcessTime.getMillis();
                }
            }
            cursor = PririvikApplication.getContext().getContentResolver().query(newContactUri, projection, selection, null, sortOrder);
            return cursor;
        } catch (Exception e) {
            Utils.logException(e);
        }
        return null;
    }

    private void assessContactMethod(Contact contact) {
        // Looks back five years; the result holds the call log cursor under key 0 and the message
        // cursor under key 1, either of which may be null. Only the first row of each is read.
        LongSparseArray<Cursor> logCursors = MPhone.getLogCursors(contact, DateTime.now().minusYears(5).getMillis());
        Cursor callsCursor = logCursors.get(0);
        Cursor messagesCursor = logCursors.get(1);
        DateTime lastTime = null;
        ContactMethod contactMethod = null;
        if (callsCursor != null) {
            if (callsCursor.moveToNext()) {
                int type = callsCursor.getInt(callsCursor.getColumnIndex(CallLog.Calls.TYPE));
                // A call counts from its end, start date plus duration in seconds. Example: a call
                // at 10:00:00 lasting 120 s counts as 10:02:00, so it beats a message at 10:01:00
                // and the method comes from the call type.
                DateTime thisDate = new DateTime(callsCursor.getLong(callsCursor.getColumnIndex(CallLog.Calls.DATE)));
                thisDate = thisDate.plusSeconds(callsCursor.getInt(callsCursor.getColumnIndex(CallLog.Calls.DURATION)));
                if (lastTime == null || lastTime.isBefore(thisDate)) {
                    lastTime = thisDate;
                    contactMethod = ContactMethod.getByCallType(type);
                }
            }
            callsCursor.close();
        }
        if (messagesCursor != null) {
            if (messagesCursor.moveToNext()) {
                int type = messagesCursor.getInt(messagesCursor.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE));
                DateTime thisDate = new DateTime(messagesCursor.getLong(messagesCursor.getColumnIndex(Telephony.TextBasedSmsColumns.DATE)));
                if (lastTime == null || lastTime.isBefore(thisDate)) {
                    lastTime = thisDate;
                    contactMethod = ContactMethod.getByMessageType(type);
                }

            }
            messagesCursor.close();
        }
        // The log time wins when it is later than the provider's LAST_TIME_CONTACTED or earlier by
        // less than one minute. Example: log 10:02:00 plus one minute is 10:03:00, after a
        // provider time of 10:02:30, so the log value is kept. Otherwise a provider time in 1970
        // or earlier, which a stored 0 produces, is cleared with its method; any later provider
        // time stays with method OTHER.
        if (lastTime != null && lastTime.plusMinutes(1).isAfter(contact.lastTimeContacted)) {
            contact.lastTimeContacted = lastTime;
            contact.lastContactMethod = contactMethod;
        } else if (contact.lastTimeContacted.getYear() <= 1970) {
            contact.lastTimeContacted = null;
            contact.lastContactMethod = null;
        }
    }

    /**
     * Maps each provider contact id to its distinct email addresses in the order read; a contact
     * without emails has no entry, so its lookup gives null.
     */
    private Map<Long, List<String>> getEmails() {
        Map<Long, List<String>> emailsMap = new HashMap<>();
        String[] projection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA};
        Cursor cursor = PririvikApplication.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Long contactId = cursor.getLong(0);
                String email = cursor.getString(1);
                List<String> emails = emailsMap.get(contactId);
                if (emails == null) {
                    emails = new ArrayList<>();
                }
                if (!emails.contains(email)) {
                    emails.add(email);
                }
                emailsMap.put(contactId, emails);
            }
            cursor.close();
        }
        return emailsMap;
    }

    /**
     * Same shape for phone numbers: whitespace is stripped before the duplicate check, so "555
     * 0100" and "5550100" count as one number, and empty numbers are dropped.
     */
    private Map<Long, List<String>> getPhoneNumbers() {
        Map<Long, List<String>> phoneNumbersMap = new HashMap<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = PririvikApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Long contactId = cursor.getLong(0);
                String tempNumber = cursor.getString(1);
                if (Utils.isNotEmpty(tempNumber)) {
                    String number = tempNumber.replaceAll("\\s+", "");
                    List<String> numbers = phoneNumbersMap.get(contactId);
                    if (numbers == null) {
                        numbers = new ArrayList<>();
                    }
                    if (!numbers.contains(number)) {
                        numbers.add(number);
                    }
                    phoneNumbersMap.put(contactId, numbers);
                }
            }
            cursor.close();
        }
        return phoneNumbersMap;
    }

    /**
     * Birthday events per contact; START_DATE is tried against several date patterns through
     * DateUtils.parseDate. If a contact has more than one birthday row, the last one read replaces
     * the earlier ones.
     */
    private Map<Long, LocalDate> getBirthdays() {
        Map<Long, LocalDate> birthdayMap = new HashMap<>();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                ContactsContract.CommonDataKinds.Event.START_DATE};

        String where = ContactsContract.Data.MIMETYPE + "= ?" + " AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
        Cursor cursor = PririvikApplication.getContext().getContentResolver().query(uri, projection, where, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID));
                String birthdayStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                if (!Utils.isEmpty(birthdayStr)) {
                    LocalDate birthday = DateUtils.parseDate(birthdayStr, "yyyy-MM-dd", "MMM dd, yyyy", "dd MMM yyyy", "dd-MMM-yyyy", "dd/MM/yyyy", "dd.MM.yyyy", "yyyyMMdd", "dd MMMM, yyyy");
                    birthdayMap.put(contactId, birthday);
                }
            }
            cursor.close();
        }
        return birthdayMap;
    }

    /**
     * Comma-separated provider group ids for groups titled family, friends or coworkers, filled by
     * getGroups and read by the first-run branch of execute; null means no such group has been
     * seen.
     */
    private String familyGroupIds;
    private String friendsGroupIds;
    private String coworkersGroupIds;

    /**
     * Two queries: first all groups, to collect titles by id and the three special id lists; then
     * every group membership row, turning each into its group's title on that contact's list.
     * Titles that are empty, already on the list, or valid email addresses are left out.
     */
    private Map<Long, List<String>> getGroups() {
        Map<Long, List<String>> groupsMap = new HashMap<>();
        Uri uri = ContactsContract.Groups.CONTENT_URI;
        String[] projection = {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};
        LongSparseArray<String> groupNames = new LongSparseArray<>();
        Cursor cursor = PririvikApplication.getContext().getContentResolver().query(uri, projection, null, null, null);

        while (cursor.moveToNext()) {
            String familyGroupName = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
            if (Utils.isNotEmpty(familyGroupName) && familyGroupName.toLowerCase().equals("family")) {
                // Ids are appended to the existing string, so two groups titled Family with ids 3
                // and 7 give "3,7", a list getCursor drops straight into an IN clause. The title
                // match ignores case.
                familyGroupIds = familyGroupIds == null ? "" : familyGroupIds + ",";
                familyGroupIds += cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
            } else if (Utils.isNotEmpty(familyGroupName) && familyGroupName.toLowerCase().equals("friends")) {
                friendsGroupIds = friendsGroupIds == null ? "" : friendsGroupIds + ",";
                friendsGroupIds += cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
            } else if (Utils.isNotEmpty(familyGroupName) && familyGroupName.toLowerCase().equals("coworkers")) {
                coworkersGroupIds = coworkersGroupIds == null ? "" : coworkersGroupIds + ",";
                coworkersGroupIds += cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
            }
            // Column 1 is TITLE in this projection, so this is the same title read above.
            String name = cursor.getString(1);
            if (Utils.isNotEmpty(name)) {
                groupNames.put(cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID)), name);
            }
        }
        cursor.close();

        // Memberships are read only if some group has a non-empty title.
        if (groupNames.size() > 0) {
            uri = ContactsContract.Data.CONTENT_URI;
            projection = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionParams = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
            cursor = PririvikApplication.getContext().getContentResolver().query(uri, projection, selection, selectionParams, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));
                    Long groupRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                    // A contact whose memberships are all skipped still gets an entry holding an
                    // empty list.
                    List<String> groups = groupsMap.get(contactId);
                    if (groups == null) {
                        groups = new ArrayList<>();
                    }
                    String groupName = groupNames.get(groupRowId);
                    if (Utils.isNotEmpty(groupName) && !groups.contains(groupName) && !Utils.isValidEmail(groupName)) {
                        groups.add(groupName);
                    }
                    groupsMap.put(contactId, groups);
                }
                cursor.close();
            }
        }

        return groupsMap;
    }
}
