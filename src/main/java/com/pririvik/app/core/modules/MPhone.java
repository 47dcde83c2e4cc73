/*
 * Reads the device call log, SMS store and contacts provider to measure how often the user
 * interacts with a contact, and writes numbers, emails, URLs, stars and merges back to the address
 * book. Log reads go through getLogSelection, which builds an SQL IN list from the contact's
 * numbers, and the call and message cursor overloads, which return null when permission is denied.
 * calculateBucketSize turns the full history into an average gap in days. processTempData takes
 * the newest log rows together with the address book's last-contacted time and calls
 * Contact.manualReplenishment. All provider access goes through getContentResolver on the
 * application context, and callers own and must close any cursor handed back to them.
 */
package com.pririvik.app.core.modules;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.dtos.ABContact;
import com.pririvik.app.dtos.MessageLog;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.TouchGenUtils;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class MPhone
{
	private static final Uri callUri = Uri.parse("content://call_log/calls");
	private static final Uri uriSms=Uri.parse("content://sms");
	private static final Uri uriSmsSent=Uri.parse("content://sms/sent");
	/**
	 * Projection for call log queries; processTempData and calculateBucketSize read DATE, TYPE and
	 * DURATION from it by column name.
	 */
	private static final String[] callParams = {CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
	/**
	 * Projection for SMS queries; getLastSMSInteraction reads every one of these columns by name.
	 */
	private static final String[] textParams = new String[]{"_id", "address", "date", "date_sent", "body", "type", "read"};

	/**
	 * CallLog.Calls.DATE is the column name "date", so these sort strings also work for SMS
	 * queries, whose date column has the same name.
	 */
	private static final String strOrderAsc = CallLog.Calls.DATE + " ASC";
	private static final String strOrderDesc = CallLog.Calls.DATE + " DESC";

	/**
	 * Key 0 holds the call log cursor and key 1 the SMS cursor, and processTempData reads them
	 * back by those keys. Either value is null when its permission is denied, and the caller must
	 * close both.
	 */
	public static LongSparseArray<Cursor> getLogCursors(Contact contact, long fetchFrom)
	{
		LongSparseArray<Cursor> cursors = new LongSparseArray<>();
		cursors.put(0L, getCallLogCursor(contact, fetchFrom));
		cursors.put(1L, getMessageLogCursor(contact, fetchFrom));
		return cursors;
	}

	/**
	 * Has no date filter, so calculateBucketSize scans the contact's whole call history.
	 */
	@Nullable
	private static Cursor getCallLogCursor(Contact contact)
	{
		return getCallLogCursor(contact, null);
	}

	private static Cursor getCallLogCursor(Contact contact, Long fetchFrom){
		return getCallLogCursor(contact, fetchFrom, false, null);
	}

	/**
	 * Returns null when READ_CALL_LOG is denied. The stored number has formatting characters
	 * stripped before it is matched against the selection. Any date clause from getLogSelection
	 * follows the IN list, and maxRows is appended to the sort string. For example, newestFirst
	 * true with maxRows 2 sorts by "date DESC LIMIT 2".
	 */
	@Nullable
	private static Cursor getCallLogCursor(Contact contact, Long fetchFrom, boolean newestFirst, Integer maxRows){
		Cursor result = null;
		if (!PririvikApplication.permissionDenied(Manifest.permission.READ_CALL_LOG)) {
			String selection = getLogSelection(contact, fetchFrom);
			if (!Utils.isEmpty(selection))
			{
				// compare numbers with spaces, dashes, brackets and asterisks stripped
				result = getContentResolver().query(callUri, callParams, "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(number, ' ', ''), '-', ''), '(', ''), ')', ''), '*', '') in " + selection, null, (newestFirst ? strOrderDesc : strOrderAsc) + (maxRows != null ? " LIMIT " + maxRows : ""));
			}
		}
		return result;

	}

	private static Cursor getMessageLogCursor(Contact contact)
	{
		return getMessageLogCursor(contact, null);
	}

	private static Cursor getMessageLogCursor(Contact contact, Long fetchFrom)
	{
		return getMessageLogCursor(contact, fetchFrom, false);
	}

	/**
	 * onlySentMessages switches the query from the whole SMS store to the sent box.
	 */
	public static Cursor getMessageLogCursor(Contact contact, Long fetchFrom, boolean onlySentMessages)
	{
		return getMessageLogCursor(contact, fetchFrom, onlySentMessages, false, null);
	}

	/**
	 * Same shape as the call log query, but gated on READ_SMS and matched on the address column.
	 */
	@Nullable
	private static Cursor getMessageLogCursor(Contact contact, Long fetchFrom, boolean onlySentMessages, boolean newestFirst, Integer maxRows)
	{
		Cursor result = null;
		if (!PririvikApplication.permissionDenied(Manifest.permission.READ_SMS)) {
			String selection = getLogSelection(contact, fetchFrom);
			if (!Utils.isEmpty(selection))
			{
				// compare addresses with spaces, dashes, brackets and asterisks stripped
				result = getContentResolver().query(onlySentMessages ? uriSmsSent:uriSms, textParams, "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address, ' ', ''), '-', ''), '(', ''), ')', ''), '*', '') in " + selection, null, (newestFirst ? strOrderDesc : strOrderAsc) + (maxRows != null ? " LIMIT " + maxRows : ""));
			}
		}
		return result;
	}

	/**
	 * The TreeSet merges three spellings of the contact's numbers (log-formatted unformatted
	 * numbers, raw numbers and their unformatted forms), dropping duplicates and sorting them.
	 * fetchFrom is compared with the date column in epoch millis. For example, fetchFrom 1000
	 * makes the clause "(…) AND date > 1000".
	 */
	private static String getLogSelection(Contact contact, Long fetchFrom) {
		Set<String> phoneNumbers = new TreeSet<>(Utils.formatPhoneNumbersForLogs(contact.getUnformattedNumbers()));
		phoneNumbers.addAll(contact.getPhoneNumbers());
		phoneNumbers.addAll(Utils.unformatPhoneNumbers(contact.getPhoneNumbers()));
		String selection = "(" + Utils.concat(phoneNumbers, ",", true) + ")";
		if (fetchFrom != null) {
			selection += " AND date > " + fetchFrom;
		}
		return selection;
	}

	// returns up to the last two SMS with this contact since start, oldest first, or null if there are none
	@Nullable
	public static List<MessageLog> getLastSMSInteraction(Contact contact, DateTime start)
	{
		// Newest-first order with a LIMIT of 2 picks the two latest messages after start, and
		// inserting each row at index 0 reverses them.
		Cursor csrLastSmsLog = MPhone.getMessageLogCursor(contact, start.getMillis(), false, true, 2);
		List<MessageLog> messageLogs = new ArrayList<>();
		if (csrLastSmsLog != null)
		{
			while (csrLastSmsLog.moveToNext())
			{
				int messageType = csrLastSmsLog.getInt(csrLastSmsLog.getColumnIndex("type"));
				messageLogs.add(0, new MessageLog(csrLastSmsLog.getString(csrLastSmsLog.getColumnIndex("_id")),
												  2 == messageType || 4 == messageType,
												  new DateTime(csrLastSmsLog.getLong(csrLastSmsLog.getColumnIndex("date"))),
												  csrLastSmsLog.getString(csrLastSmsLog.getColumnIndex("address")),
												  new DateTime(csrLastSmsLog.getLong(csrLastSmsLog.getColumnIndex("date_sent"))),
												  csrLastSmsLog.getString(csrLastSmsLog.getColumnIndex("body")),
												  csrLastSmsLog.getInt(csrLastSmsLog.getColumnIndex("read"))));
			}
			csrLastSmsLog.close();
		}
		// An empty result becomes null rather than an empty list.
		if (!Utils.isNotEmpty(messageLogs))
		{
			messageLogs = null;
		}

		return messageLogs;
	}

	/**
	 * Collects the distinct local dates of every call and SMS. No dates gives 365 days, and a
	 * single day gives 30. Otherwise the result is the ceiling of the mean of gaps longer than one
	 * day, at least 2. For example, with dates Mar 1, Mar 4 and Mar 5 and today Mar 9, the
	 * sentinel Mar 10 is added. The gaps are 2, 0 and 4, so the two counted gaps sum to 6 and the
	 * bucket size is 3.
	 */
	public static void calculateBucketSize(@NonNull Contact contact)
	{    // populate User's call and sms log to determine time between sms/call days
		TreeSet<LocalDate> callAndSmsLog = new TreeSet<>();
		Cursor callLog = getCallLogCursor(contact);
		if (callLog != null)
		{
			while (callLog.moveToNext())
			{
				// The date column holds epoch millis as text, and LocalDate reduces it to a day in
				// the default time zone, so several logs on one day count once.
				LocalDate logDate = new LocalDate(Long.valueOf(callLog.getString(callLog.getColumnIndex(CallLog.Calls.DATE))));
				callAndSmsLog.add(logDate);
			}
			callLog.close();
		}
		Cursor smsLog = getMessageLogCursor(contact);
		if (smsLog != null)
		{
			while (smsLog.moveToNext())
			{
				LocalDate logDate = new LocalDate(Long.valueOf(smsLog.getString(smsLog.getColumnIndex("date"))));
				callAndSmsLog.add(logDate);
			}
			smsLog.close();
		}
		float bucketSize = 365f;
		if (callAndSmsLog.size() > 0)
		{// if there are call and sms logs to analyse
			if (callAndSmsLog.size() > 1)
			{  // if there is more than 1 activity day
				float timeBetweenInteractionSpanCount = 0;
				float timeBetweenInteractionSum = 0;
				// Adding tomorrow makes the stretch since the last interaction up to today count
				// as one more gap. It is added only after the size check, so a single real day
				// still falls to the 30-day branch.
				callAndSmsLog.add(LocalDate.now().plusDays(1));
				Iterator<LocalDate> iterator = callAndSmsLog.iterator();
				LocalDate lastLoggedDay = null;
				while (iterator.hasNext())
				{
					LocalDate currLoggedDay = iterator.next();
					if (lastLoggedDay != null)
					{
						int timeBetweenInteraction = Days.daysBetween(lastLoggedDay, currLoggedDay).getDays() - 1; //days between - excluding current day.
						if (timeBetweenInteraction > 1)
						{  // if days between interactions are more than 1 (also excluding same day interactions.
							timeBetweenInteractionSpanCount++;
							timeBetweenInteractionSum += timeBetweenInteraction;
						}
					}
					lastLoggedDay = currLoggedDay;
				}
				// Prevents division by zero when every gap is one day or less. The sum is then 0,
				// so the bucket size ends up at the floor of 2.
				if (timeBetweenInteractionSpanCount == 0)
				{
					timeBetweenInteractionSpanCount = 1;
				}
				bucketSize = (float) Math.ceil(timeBetweenInteractionSum / timeBetweenInteractionSpanCount);
				bucketSize = Math.max(2f, bucketSize);
			}
			else
			{ // if all interactions are on a single day then set bucket size to 30 days.
				bucketSize = 30f;
			}
		}
		// firstInteraction is the earliest logged day, and it is left unchanged when there are no
		// logs.
		if(callAndSmsLog.size() > 0){
			contact.firstInteraction = callAndSmsLog.first();
		}
		contact.bucketSize = bucketSize;
	}

	/**
	 * Does nothing unless both the call log and SMS permissions are granted. The loop stops at the
	 * first id that Contact.load cannot find, so no later ids are processed.
	 */
	public static void assessBucketSizeAndAddToInnerCircle(@NonNull List<Long> addressBookContacts)
	{
		if (!PririvikApplication.permissionDenied(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS)) {
			for (Long addressBookId : addressBookContacts)
			{
				Contact contact = Contact.load(addressBookId);
				if (contact != null)
				{
					calculateBucketSize(contact);
					addToInnerCircle(contact);
				}
				else
				{
					break;
				}
			}
		}


	}

	/**
	 * The contact is saved online before the bucket status is checked for a time-based touch.
	 */
	public static void addToInnerCircle(Contact contact) {
		contact.isInnerCircle = 1;
		contact.saveOnline();
		// if this contact's bucket is empty and it has not been contacted today, create a touch
		if(contact.getBucketStatus() <= 0f && !DateUtils.isToday(contact.lastTimeContacted)){
			TouchGenUtils.createTouch(contact.getId(), TouchObject.TouchTypes.TIME);
		}
	}

	/**
	 * Handles address book contacts whose LAST_TIME_CONTACTED is at or after the previous run. The
	 * new run time is stored before the query, so contacts reached while this runs are picked up
	 * next time.
	 */
	public static void processTempData()
	{
		if (!PririvikApplication.permissionDenied(Manifest.permission.READ_CONTACTS)) {
			DateTime lastContactsTempProcessTime = AppSettings.getLastContactsTempProcessTime();
			AppSettings.setLastContactsTempProcessTime(DateTime.now());
			Uri tableUri = ContactsContract.Contacts.CONTENT_URI;
			String select = ContactsContract.Contacts.DISPLAY_NAME + " <> '' AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Contacts.LAST_TIME_CONTACTED + " >= " + lastContactsTempProcessTime.getMillis();
			// Despite its name, this array is the query projection, and the query uses no
			// selection arguments.
			String[] selectionArgs = {ContactsContract.Contacts._ID, ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.LAST_TIME_CONTACTED};
			Cursor cursor = MPhone.getContentResolver().query(tableUri, selectionArgs, select, null, null);
			if (cursor != null)
			{
				UserProfile superProfile = UserProfile.getSuperProfile();
				while (cursor.moveToNext())
				{
					try
					{
						Long addressBookId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
						// Address book rows with no matching app contact are skipped.
						Contact contact = Contact.fetchByAddressBookId(addressBookId);
						if (contact != null)
						{
							DateTime lastTimeContactedFromAB = new DateTime(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED)));
							// Logs newer than the contact's lastProcessedTime; only the last
							// (newest) row of each cursor is read below.
							LongSparseArray<Cursor> cursors = getLogCursors(contact, contact.lastProcessedTime.getMillis());
							if (cursors != null)
							{
								Cursor phoneLogCursor = cursors.get(0L);
								Cursor messageLogCursor = cursors.get(1L);
								DateTime lastTimeContactedFromLogs = null;
								ContactMethod contactMethod = null;
								if (phoneLogCursor != null)
								{
									// Rows come oldest first, so moveToLast reaches the newest
									// call since lastProcessedTime.
									if (phoneLogCursor.moveToLast())
									{
										String durationString = phoneLogCursor.getString(phoneLogCursor.getColumnIndex(CallLog.Calls.DURATION));
										// A non-numeric duration throws, and the catch below logs
										// it and moves on to the next contact.
										Integer duration = Integer.valueOf(durationString);
										if (duration > 0)
										{  // only consider calls that were an actual conversation.
											int callType = phoneLogCursor.getInt(phoneLogCursor.getColumnIndex(CallLog.Calls.TYPE));
											lastTimeContactedFromLogs = new DateTime(phoneLogCursor.getLong(phoneLogCursor.getColumnIndex(CallLog.Calls.DATE)));
											contactMethod = ContactMethod.getByCallType(callType);
										}
									}
									phoneLogCursor.close();
								}
								if (messageLogCursor != null)
								{
									if (messageLogCursor.moveToLast())
									{
										int messageType = messageLogCursor.getInt(messageLogCursor.getColumnIndex("type"));
										DateTime messageLogLastTimeContacted = new DateTime(messageLogCursor.getLong(messageLogCursor.getColumnIndex("date")));
										// The newest SMS wins when no call was counted or when it
										// is later than the call. SMS rows have no duration
										// filter.
										if (lastTimeContactedFromLogs == null || lastTimeContactedFromLogs.isBefore(messageLogLastTimeContacted))
										{
											lastTimeContactedFromLogs = messageLogLastTimeContacted;
											contactMethod = ContactMethod.getByMessageType(messageType);
										}
									}
									messageLogCursor.close();
								}

								// Phone.TIMES_CONTACTED is the same "times_contacted" column
								// requested in the projection.
								contact.timesContacted = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED));
								// lastProcessedTime advances and is saved before the replenishment
								// decision, so the next run's log cursors only return newer rows.
								contact.lastProcessedTime = DateTime.now();
								contact.save();

								if (contact.lastTimeContacted == null || lastTimeContactedFromAB.isAfter(contact.lastTimeContacted))
								{  // if ab's last time contacted is after online contact's last time contacted
									// For example, with the address book at 12:00:30 and the logs
									// at 11:59:45, 12:00:45 is after it, so the logged method and
									// time are used. Logs at 11:58 give 11:59, which falls through
									// to the next branch.
									if (lastTimeContactedFromLogs != null && lastTimeContactedFromLogs.plusMinutes(1).isAfter(lastTimeContactedFromAB))
									{  // the logs' last contact is taken as ab's last time contacted when it is no more than a minute before it.
										Contact.manualReplenishment(contact, contactMethod, lastTimeContactedFromLogs);
									}
									else if(lastTimeContactedFromAB.getYear() > 1970){
										// Only these subscription types replenish, and only when
										// both the super profile and the contact track messaging.
										// Any other type does nothing here.
										switch(Utils.checkSubscriptions())
										{
											case TRIAL:
											case PROFESSIONAL:
											case BUSINESS:
												if(superProfile.isTrackingMessaging() && contact.isTrackingMessaging()){
													Contact.manualReplenishment(contact, ContactMethod.OTHER, lastTimeContactedFromAB);
												}
										}

									}else{  // will get here when ab's last time contacted is in or before 1970.
										// Called with no method and no time.
										Contact.manualReplenishment(contact, null, null);
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						Utils.logException(e);
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * The number is stored with the phone type TYPE_OTHER.
	 */
	public static void addNumberToContact(Contact contact, String phoneNumber) throws RemoteException, OperationApplicationException
	{
		addInfoToAddressBookContact(contact, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, phoneNumber);
	}

	public static void addEmailToContact(Contact contact, String email) throws RemoteException, OperationApplicationException
	{
		addInfoToAddressBookContact(contact, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER, email);
	}

	public static void addURLToContact(Contact contact, String url) throws RemoteException, OperationApplicationException
	{
		addInfoToAddressBookContact(contact, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.DATA, ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_OTHER, url);
	}

	/**
	 * Inserts one Data row under the raw contact that getRawContactId finds for the app contact
	 * id. Nothing happens when WRITE_CONTACTS is denied, and failures of the batch are thrown to
	 * the caller.
	 */
	private static void addInfoToAddressBookContact(Contact contact, String contentItemType, String dataField, String typeField,
													int typeValue, String data) throws RemoteException, OperationApplicationException
	{
		if (!PririvikApplication.permissionDenied(Manifest.permission.WRITE_CONTACTS)) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<>();
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId(contact.getId()))
					.withValue(ContactsContract.Data.MIMETYPE, contentItemType)
					.withValue(dataField, data)
					.withValue(typeField, typeValue)
					.build());

			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		}
	}

	/**
	 * When call, times-contacted, fb and tw are all zero, the SMS percentage is used alone, so a
	 * negative value can drain the bucket. Otherwise the largest percentage applies. For example,
	 * SMS −15 with bucket 20 gives −3, while adding a call of 30 gives 6. The result is rounded to
	 * the nearest int.
	 */
	private static int calculateReplenishment(float callReplenishment, float smsReplenishment, float timesContactedReplenishment, float fbReplenishment, float twReplenishment, float bucketSize)
	{
		float amountToReplenish;
		if (callReplenishment == 0 && timesContactedReplenishment == 0 && fbReplenishment == 0 && twReplenishment == 0)
		{
			amountToReplenish = ((smsReplenishment / 100) * bucketSize);
		}
		else
		{
			float percentageReplenishment = Math.max(callReplenishment, smsReplenishment);
			percentageReplenishment = Math.max(percentageReplenishment, timesContactedReplenishment);
			percentageReplenishment = Math.max(percentageReplenishment, fbReplenishment);
			percentageReplenishment = Math.max(percentageReplenishment, twReplenishment);
			amountToReplenish = bucketSize * (percentageReplenishment / 100);
		}

		return Math.round(amountToReplenish);
	}

	/**
	 * Both arguments are passed unchanged to the helper, and its thresholds of 60 and 120 apply in
	 * whatever unit the caller uses.
	 */
	public static int calculateCallReplenishmentPercentage(int outgoingDuration, int incomingDuration)
	{
		return getCallReplenishmentPercentage(outgoingDuration, incomingDuration);
	}

	/**
	 * With any outgoing value, the combined total maps 1–60 to 10, 61–120 to 30 and above 120 to
	 * 50. With incoming only, it maps 1–60 to 10, 61–120 to 15 and above 120 to 25. Zero or
	 * negative totals give 0. For example, outgoing 50 and incoming 40 give 90, which maps to 30.
	 */
	private static int getCallReplenishmentPercentage(int outgoingCount, int incomingCount){
		int replenishPercentage = 0;
		if (outgoingCount > 0)
        {
            if(outgoingCount + incomingCount > 60 && outgoingCount + incomingCount <= 120){
                replenishPercentage = 30;
            }
            else if(outgoingCount + incomingCount > 120){
                replenishPercentage = 50;
            }
            else if(outgoingCount + incomingCount > 0 && outgoingCount + incomingCount <= 60){
                replenishPercentage = 10;
            }
		}
		else
		{
            // only incoming calls.
            if(incomingCount > 60 && incomingCount <= 120){
                replenishPercentage = 15;
            }
            else if(incomingCount > 120){
                replenishPercentage = 25;
            }
            else if(incomingCount > 0 && incomingCount <= 60){
                replenishPercentage = 10;
            }
		}
		return replenishPercentage;
	}

	/**
	 * Takes incoming first, the reverse of the call helper's argument order. For example, 2
	 * incoming and 2 outgoing make a total of 4, which gives 40.
	 */
	private static int getSmsReplenishmentPercentage(int incomingMessages, int outgoingMessages)
	{
		int smsReplenishmentPercentage = 0;
		if (incomingMessages > 0 && outgoingMessages > 0)
		{
			smsReplenishmentPercentage = 25;  // if conversation between contacts
			if (incomingMessages + outgoingMessages > 3)
			{
				smsReplenishmentPercentage = 40;  // if more than 3 messages exchanged between contacts.
			}
		}
		else if (outgoingMessages > 0)
		{
			smsReplenishmentPercentage = 15;  // only outgoing sms from user to contact
			if (outgoingMessages > 3)
			{
				smsReplenishmentPercentage = 25;  // more than 3 outgoing from user to contact
			}

		}
		else if (incomingMessages > 0)
		{
			smsReplenishmentPercentage = -15;   // only incoming sms from contact to user.
		}
		return smsReplenishmentPercentage;
	}

	/**
	 * Matches through the PhoneLookup filter URI. Returns null when READ_CONTACTS is denied or
	 * when nothing matches, and an empty list when the query returns no cursor.
	 */
	public static List<Long> getContactAddressBookIdsForNumber(String phoneNumber)
	{
		List<Long> addressBookIds = null;
		if (!PririvikApplication.permissionDenied(Manifest.permission.READ_CONTACTS)) {
			String encodedNumber = Uri.encode(phoneNumber);
			Uri uri1 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, encodedNumber);
			String[] PROJECTION = new String[]{
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts._ID,
			};
			Cursor contact = MPhone.getContentResolver().query(uri1, PROJECTION, null, null, null);
			addressBookIds = new ArrayList<>();
			if (contact != null)
			{
				if (contact.getCount() > 0)
				{
					while (contact.moveToNext())
					{
						addressBookIds.add(contact.getLong(contact.getColumnIndexOrThrow(ContactsContract.Contacts._ID)));
					}
					contact.close();
				}
				else
				{
					contact.close();
					addressBookIds = null;
				}
			}
		}
		return addressBookIds;
	}

	/**
	 * Returns null when READ_CONTACTS is denied, the id is null or no row exists. A last-contacted
	 * value of 0 becomes the epoch DateTime.
	 */
	@Nullable
	public static ABContact getABContact(Long addressBookId)
	{
		ABContact abContact = null;
		if (!PririvikApplication.permissionDenied(Manifest.permission.READ_CONTACTS) && addressBookId != null) {
			Uri contactUri = getContactUri(addressBookId);
			final String[] PROJECTION = new String[]{
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.LOOKUP_KEY,
					ContactsContract.Contacts.PHOTO_URI,
					ContactsContract.Contacts.TIMES_CONTACTED,
					ContactsContract.Contacts.LAST_TIME_CONTACTED,
			};

			Cursor cursor = MPhone.getContentResolver().query(contactUri, PROJECTION, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					abContact = new ABContact();
					abContact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					abContact.lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					abContact.photo = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					abContact.timesContacted = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
					abContact.lastTimeContacted = new DateTime(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED)));
				}
				cursor.close();
			}

		}
		return abContact;
	}

	/**
	 * Takes the app's contact id, loads the Contact and looks up its addressBookId in the Data
	 * table, using the first row's raw contact id. Returns null when the contact or the row is
	 * missing.
	 */
	@Nullable
	private static Long getRawContactId(Long id)
	{
		Long rawContactId = null;
		Contact contact = Contact.load(id);
		if (contact != null)
		{
			// Querying the ContactsContract.Data table for the raw contact id
			// of the contact's address book id
			Cursor rawContactCursor = MPhone.getContentResolver()
											.query(ContactsContract.Data.CONTENT_URI,
												   new String[]{ContactsContract.Data.RAW_CONTACT_ID},
												   ContactsContract.Data.CONTACT_ID + "=?",
												   new String[]{contact.addressBookId + ""}, null);
			if (rawContactCursor != null)
			{
				if (rawContactCursor.moveToFirst())
				{
					rawContactId = rawContactCursor.getLong(rawContactCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				}
				rawContactCursor.close();
			}
		}
		return rawContactId;
	}

	private static ContentResolver getContentResolver()
	{
		return PririvikApplication.getContext().getContentResolver();
	}

	/**
	 * Every id here is an app contact id resolved through getRawContactId. Each merge adds a
	 * KEEP_TOGETHER aggregation exception that pairs a raw contact with the master's, and all of
	 * them are applied in one batch.
	 */
	public static void mergeContacts(Long contactInCircleId, List<Long> toMergeContactIds) throws RemoteException, OperationApplicationException
	{

		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		Long masterContactRawId = getRawContactId(contactInCircleId);
		for (Long toMerge : toMergeContactIds)
		{
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
											.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
											.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, getRawContactId(toMerge))
											.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, masterContactRawId)
											.build());
		}

		getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private static Uri getContactUri(Long addressBookId){
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + addressBookId);
	}

	public static Intent getEditContactIntent(Contact contact)
	{
		Intent editIntent = new Intent(Intent.ACTION_EDIT);
		Uri uri = getContactUri(contact.addressBookId);
		editIntent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		// The contacts editor reads this extra to close itself once the edit is saved.
		editIntent.putExtra("finishActivityOnSaveCompleted", true);
		return editIntent;
	}

	/**
	 * Writes STARRED as 1 or 0. Nothing happens when WRITE_CONTACTS is denied or the contact has
	 * no address book id, and any exception is logged.
	 */
	public static void markContactStarred(Contact contact, boolean starred) {
		if (!PririvikApplication.permissionDenied(Manifest.permission.WRITE_CONTACTS)) {
			try
			{
				if (contact.addressBookId != null)
				{
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
					getContentResolver().update(getContactUri(contact.addressBookId), values, ContactsContract.Contacts._ID + "= ?", new String[]{String.valueOf(contact.addressBookId)});
				}
			}
			catch (Exception e)
			{
				Utils.logException(e);
			}
		}
	}



	/**
	 * Returns false when there is no address book id, no row or an exception. Column 0 is STARRED,
	 * the only projected column, and only the value 1 counts as starred.
	 */
	public static boolean isContactStarred(Contact contact) {
		boolean starred = false;
		if (contact.addressBookId != null)
		{
			Uri uri = getContactUri(contact.addressBookId);
			try
			{
				Cursor cursor = getContentResolver().query(uri,
														   new String[]{ContactsContract.Contacts.STARRED},
														   ContactsContract.Contacts._ID+ "= ?",
														   new String[]{String.valueOf(contact.addressBookId)}, null);
				if (cursor != null)
				{
					int star = 0;
					if (cursor.moveToNext())
					{
						star = cursor.getInt(0);
					}
					cursor.close();

					starred = star == 1;

				}
			}
			catch (Exception e)
			{
				Utils.logException(e);
			}
		}
		return starred;
	}
}
