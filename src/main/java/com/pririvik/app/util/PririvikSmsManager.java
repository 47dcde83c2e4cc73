/*
 * Sends SMS text through the default SmsManager and splits long messages into parts.
 * registerSmsSentSuccessfully builds a broadcast PendingIntent for the action "sent", adds it to a
 * list and registers the given receiver for that action. sendSms passes that list as the sent
 * intents, so the receiver is told about the send. unregisterSmsSentSuccessfully removes the
 * receiver that was registered last.
 */
package com.pririvik.app.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class PririvikSmsManager {
	private Context context;
	private SmsManager smsManager;
	private ArrayList<PendingIntent> smsSentSuccessfullyPIList;

	private final int REQUEST_CODE = 539;

	private BroadcastReceiver smsSentSuccessfullyBR;

	public PririvikSmsManager(Context context) {
		this.context = context;
		smsManager = SmsManager.getDefault();
		smsSentSuccessfullyPIList = new ArrayList<PendingIntent>();
	}

	public void registerSmsSentSuccessfully(BroadcastReceiver br) {
		smsSentSuccessfullyBR = br;
		// The request code and intent are the same on every call, so FLAG_UPDATE_CURRENT yields an
		// equal PendingIntent each time, and repeated registrations add duplicate entries to the
		// list.
		PendingIntent smsSentSuccessfullyPI = PendingIntent.getBroadcast(context, REQUEST_CODE,
				new Intent("sent"), PendingIntent.FLAG_UPDATE_CURRENT);
		smsSentSuccessfullyPIList.add(smsSentSuccessfullyPI);
		context.registerReceiver(smsSentSuccessfullyBR, new IntentFilter("sent"));
	}

	public void unregisterSmsSentSuccessfully() {
		context.unregisterReceiver(smsSentSuccessfullyBR);
	}

	public void sendSms(String number, String message) {
		try {
			ArrayList<String> parts = smsManager.divideMessage(message);
			smsManager.sendMultipartTextMessage(number, null, parts, smsSentSuccessfullyPIList,
					null);
		} catch (NullPointerException ex) {
			// Null input is passed on, so the caller logs it and does not count the message as sent.
			throw ex;
		} catch (Exception ex) {
			Utils.logException(ex);
		}
	}
}
