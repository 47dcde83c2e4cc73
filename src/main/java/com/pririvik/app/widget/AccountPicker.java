/*
 * Opens the Google Play services account chooser for "com.google" accounts and returns the chosen
 * account name through the activity's result-listener mechanism. chooseAccountIfNeeded skips the
 * chooser unless more than one such account exists. It uses a count cached in a static field on
 * first use, so accounts added or removed later are not counted. Both chooseAccount overloads
 * print and swallow any exception thrown while starting the chooser.
 */
package com.pririvik.app.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager.OnActivityResultListener;

import com.pririvik.app.Callback;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.ui.interfaces.BaseActivity;

public class AccountPicker {

	private static final int REQUEST_CODE = 10099;
	private static Integer accountCount = null;

	public static void chooseAccountIfNeeded(BaseActivity activity, Callback<String> emailAddressCallback) {
		// Counts only "com.google" accounts, the ones the picker lists, and it
		// opens only when there is more than one.
		if (getAccountCount() > 1)
			chooseAccount(activity, emailAddressCallback);
	}

	public static void chooseAccount(BaseActivity activity, int requestCode, OnActivityResultListener onActivityResultListener) {
		try {
			activity.startActivityForResult(getAccountPickerIntent(),
					requestCode,
					onActivityResultListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void chooseAccount(BaseActivity activity, final Callback<String> emailAddressCallback) {
		try {
			activity.startActivityForResult(getAccountPickerIntent(),
					REQUEST_CODE,
					new OnActivityResultListener() {
						@Override
						public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
							boolean handled = true;

							if (requestCode == REQUEST_CODE) {
								handled = false;

								// The callback runs only when the result is RESULT_OK and carries
								// an account-name extra; a cancelled chooser leads to no call.
								if (resultCode == Activity.RESULT_OK && data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
									emailAddressCallback.call(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
								}
							}

							return handled;
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static int getAccountCount() {
		if (accountCount == null) {
			AccountManager manager = AccountManager.get(PririvikApplication.getContext());
			Account[] accounts = manager.getAccountsByType("com.google");
			accountCount = accounts.length;
		}

		return accountCount;
	}

	private static Intent getAccountPickerIntent() {
		// Nothing is preselected, only the "com.google" type is allowed, and false is passed for
		// alwaysPromptForAccount.
		return com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
	}
}
