/*
 * Gathers the device owner's email addresses, names, phone numbers and photo into a UserProfile,
 * and starts profile and contact syncing. getUserProfile picks a path by API level. From Ice Cream
 * Sandwich on, it reads the Contacts profile data rows and then uses Google account names and the
 * line number only for what is still missing; older devices use only those two sources.
 * UserProfile collects candidates in the order added and remembers primary values, and
 * ProfileQuery fixes the column order that cursor reads depend on. requestSync is separate from
 * the lookup and chains a time-gated touch generation onto the profile upload.
 */
package com.pririvik.app.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.components.ContactsRegistration;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.services.SimpleCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.joda.time.DateTime;

public class AccountUtils {

    /**
     * Always returns a UserProfile object; missing data shows up as null from its getters, not as
     * a null profile.
     */
    public static UserProfile getUserProfile(Context context) {

        UserProfile user_profile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            user_profile = getUserProfileOnIcsDevice(context);
        else
            user_profile = getUserProfileOnGingerbreadDevice(context);

        return user_profile;
    }

    private static UserProfile getUserProfileOnGingerbreadDevice(Context context) {
        // A single Matcher is created on empty input and reused through reset() for each account
        // name.
        Matcher valid_email_address = Patterns.EMAIL_ADDRESS.matcher("");

        // Only Google account names that match the email pattern are kept, all as non-primary
        // candidates.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        UserProfile user_profile = new UserProfile();

        for (Account account : accounts) {
            if (valid_email_address.reset(account.name).matches()) {
                user_profile.addPossibleEmail(account.name);
            }
        }

        // The line number is read only when the device has telephony and READ_PHONE_STATE is not
        // denied; getLine1Number can return null, which addPossiblePhoneNumber ignores.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && !PririvikApplication.permissionDenied(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            user_profile.addPossiblePhoneNumber(telephony.getLine1Number());
        }
        return user_profile;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static UserProfile getUserProfileOnIcsDevice(Context context) {

        final ContentResolver content = context.getContentResolver();

        // Reads the data rows of the device owner's profile contact, with the selection limited to
        // email, structured name, phone and photo rows. Sorting by IS_PRIMARY descending puts
        // primary rows first, so a primary email or phone lands ahead of the others in the
        // candidate lists.
        Cursor cursor = content.query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                                                           ContactsContract.Contacts.Data.CONTENT_DIRECTORY), ProfileQuery.PROJECTION,

                                      ContactsContract.Contacts.Data.MIMETYPE + "=? OR " + ContactsContract.Contacts.Data.MIMETYPE +
                                      "=? OR " + ContactsContract.Contacts.Data.MIMETYPE + "=? OR " + ContactsContract.Contacts
                                              .Data.MIMETYPE + "=?",
                                      new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds
                                              .StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract
                                              .CommonDataKinds.Photo.CONTENT_ITEM_TYPE

                                      }, ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");

        UserProfile user_profile = new UserProfile();

        // A null cursor skips straight to the account and telephony fallbacks below.
        if (cursor != null) {

            while (cursor.moveToNext()) {

                // All row kinds share the generic data columns, so each ProfileQuery index is read
                // only for rows of its own MIME type.
                String mime_type = cursor.getString(ProfileQuery.MIME_TYPE);

                switch (mime_type) {

                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        user_profile.addPossibleEmail(cursor.getString(ProfileQuery.EMAIL), cursor.getInt(ProfileQuery.IS_PRIMARY_EMAIL) > 0);
                        break;

                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        // Given and family names are joined when both are non-empty, so given
                        // "Ana" and family "Ruiz" give "Ana Ruiz". With only one present it is
                        // used alone, and with neither nothing is added.
                        if (cursor.getString(ProfileQuery.GIVEN_NAME) != null && !cursor.getString(ProfileQuery.GIVEN_NAME).isEmpty() &&
                            cursor.getString(ProfileQuery.FAMILY_NAME) != null && !cursor.getString(ProfileQuery.FAMILY_NAME).isEmpty()) {
                            user_profile.addPossibleName(cursor.getString(ProfileQuery.GIVEN_NAME) + " " + cursor.getString(ProfileQuery.FAMILY_NAME));
                        } else {
                            if (cursor.getString(ProfileQuery.GIVEN_NAME) != null && !cursor.getString(ProfileQuery.GIVEN_NAME).isEmpty())
                                user_profile.addPossibleName(cursor.getString(ProfileQuery.GIVEN_NAME));
                            else if (cursor.getString(ProfileQuery.FAMILY_NAME) != null && !cursor.getString(ProfileQuery.FAMILY_NAME).isEmpty())
                                user_profile.addPossibleName(cursor.getString(ProfileQuery.FAMILY_NAME));
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        user_profile.addPossiblePhoneNumber(cursor.getString(ProfileQuery.PHONE_NUMBER), cursor.getInt(ProfileQuery
                                                                                                                               .IS_PRIMARY_PHONE_NUMBER) > 0);
                        break;

                    case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                        // Empty photo URIs are skipped; a later photo row overwrites an earlier
                        // one, because the profile keeps a single photo.
                        String photoUri = cursor.getString(ProfileQuery.PHOTO);
                        if (Utils.isNotEmpty(photoUri))
                            user_profile.addPossiblePhoto(Uri.parse(cursor.getString(ProfileQuery.PHOTO)));
                        break;
                }
            }


            cursor.close();
        }

        // Account names are used only when the profile gave no email. They are added as
        // non-primary, so getEmail() returns the first matching account.
        if (Utils.isEmpty(user_profile.getEmail())) {
            Matcher valid_email_address = Patterns.EMAIL_ADDRESS.matcher("");

            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

            for (Account account : accounts) {
                if (valid_email_address.reset(account.name).matches()) {
                    user_profile.addPossibleEmail(account.name);
                }
            }
        }

        // The line number is tried only when the profile gave no phone.
        if (Utils.isEmpty(user_profile.getPhone())) {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    && !PririvikApplication.permissionDenied(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                user_profile.addPossiblePhoneNumber(telephony.getLine1Number());
            }
        }


        return user_profile;
    }

    /**
     * Starts the profile upload and, without waiting for it, the contacts sync. When the upload
     * completes, whatever the results flag says, touches are generated only if a last check time
     * is stored and lies more than a day back. A check 30 hours ago qualifies; one 20 hours ago,
     * or none stored, does not.
     */
    public static void requestSync(final Context context) {
        PririvikApplication.apiSingleThread().updateCompleteProfile(context, new SimpleCallback<UserCompleteProfile>() {
            @Override
            public void complete(boolean results) {
                super.complete(results);
                DateTime dateTime = AppSettings.getLastTouchesCheckTime();
                if (dateTime != null && dateTime.isBefore(DateTime.now().minusDays(1))) {
                    TouchGenUtils.generateTouches(context);
                }
            }
        });
        ContactsRegistration.sync();
    }

    /**
     * Candidates are kept in insertion order and nulls are ignored; the primary email and phone
     * are also stored in their own fields.
     */
    public static class UserProfile {

        private List<String> _possible_emails;
        private String _primary_email;
        private List<String> _possible_names;
        private List<String> _possible_phone_numbers;
        private Uri _possible_photo;
        private String _primary_phone_number;

        public UserProfile() {
            _possible_emails = new ArrayList<String>();
            _possible_names = new ArrayList<String>();
            _possible_phone_numbers = new ArrayList<String>();
        }

        public void addPossibleEmail(String email) {
            addPossibleEmail(email, false);
        }

        /**
         * A primary email is both stored as primary and appended to the list; a later primary
         * replaces the earlier one.
         */
        public void addPossibleEmail(String email, boolean is_primary) {
            if (email != null) {
                if (is_primary) {
                    _primary_email = email;
                    _possible_emails.add(email);
                } else {
                    _possible_emails.add(email);
                }
            }
        }

        public void addPossibleName(String name) {
            if (name != null) {
                _possible_names.add(name);
            }
        }

        public void addPossiblePhoneNumber(String phone_number) {
            if (phone_number != null) {
                _possible_phone_numbers.add(phone_number);
            }
        }

        public void addPossiblePhoneNumber(String phone_number, boolean is_primary) {
            if (phone_number != null) {
                if (is_primary) {
                    _primary_phone_number = phone_number;
                    _possible_phone_numbers.add(phone_number);
                } else {
                    _possible_phone_numbers.add(phone_number);
                }
            }
        }

        /**
         * Keeps only the latest non-null photo.
         */
        public void addPossiblePhoto(Uri photo) {
            if (photo != null) {
                _possible_photo = photo;
            }
        }

        public List<String> possibleEmails() {
            return _possible_emails;
        }

        /**
         * Returns the primary email when it is set and non-empty, otherwise the first candidate,
         * otherwise null.
         */
        public String getEmail() {
            return !Utils.isEmpty(_primary_email) ? _primary_email : _possible_emails.size() > 0 ? _possible_emails.get(0) : null;
        }

        public String getName() {
            return _possible_names.size() > 0 ? _possible_names.get(0) : null;
        }

        public List<String> possibleNames() {
            return _possible_names;
        }

        public List<String> possiblePhoneNumbers() {
            return _possible_phone_numbers;
        }

        /**
         * Returns the first candidate rather than _primary_phone_number; on the profile path a
         * primary number is sorted ahead of the others, so it is the first one.
         */
        public String getPhone() {
            return _possible_phone_numbers.size() > 0 ? _possible_phone_numbers.get(0) : null;
        }

        public Uri possiblePhoto() {
            return _possible_photo;
        }

        /**
         * Returns the same value as possiblePhoto().
         */
        public Uri getPhoto() {
            return _possible_photo;
        }

        public String primaryEmail() {
            return _primary_email;
        }

        public String primaryPhoneNumber() {
            return _primary_phone_number;
        }
    }

    /**
     * Each index constant is the position of its column in PROJECTION, so reordering the array
     * without the constants reads wrong columns. Email.IS_PRIMARY and Phone.IS_PRIMARY name the
     * same is_primary data column.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, ContactsContract
                .CommonDataKinds.Photo.PHOTO_URI, ContactsContract.Contacts.Data.MIMETYPE

        };

        int EMAIL = 0;
        int IS_PRIMARY_EMAIL = 1;

        int FAMILY_NAME = 2;
        int GIVEN_NAME = 3;

        int PHONE_NUMBER = 4;
        int IS_PRIMARY_PHONE_NUMBER = 5;

        int PHOTO = 6;
        int MIME_TYPE = 7;
    }
}
