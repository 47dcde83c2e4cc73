/*
 * Wraps the V2 REST interface with calls that first check connectivity, attach the super profile's
 * API key as the authorization value, and then mirror the server's answer into local storage
 * before reporting to a SimpleCallback. The email account calls register, patch, delete and fetch
 * accounts, keeping local records in step with the server. Replenishment, status posting,
 * emergencies and logging use the same offline check, but some of them report nothing back. When
 * the device is offline, the email calls invoke only the callback's completion hooks with a false
 * flag, and the other calls simply do nothing. Results reach callers through SimpleCallback, which
 * runs its plain hooks directly and then posts main-thread hooks.
 */
package com.pririvik.app.services;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.core.IPririvikAPIV2;
import com.pririvik.app.dtos.EmailAccountWrapper;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.enums.SubscriptionStatus;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class APIServiceV2 {
    /**
     * The Retrofit-backed interface that every call in this class goes through; the constructor
     * supplies it once and it is never replaced.
     */
    private IPririvikAPIV2 mApiV2;

    public APIServiceV2(IPririvikAPIV2 iPririvikAPIV2) {
        this.mApiV2 = iPririvikAPIV2;
    }

    /**
     * Returns the super profile's API key, or null when no super profile exists; in that case each
     * request is sent with a null authorization argument.
     */
    private String getAuthorizationHeader() {
        UserProfile superProfile = UserProfile.getSuperProfile();
        return superProfile != null ? superProfile.apiKey: null;
    }

    public IPririvikAPIV2 getApi() {
        return mApiV2;
    }

    /**
     * On success the server's copy, not the passed-in object, is saved locally and handed to the
     * callback, so any server-assigned fields come from the response.
     */
    public void registerEmailAccount(final Context context, final EmailAccount emailAccount, final SimpleCallback<EmailAccount> simpleCallback) {
        if (Utils.isNetworkNotAvailable(context)) {
            simpleCallback.complete(context);
        } else {
            mApiV2.registerEmailAccount(getAuthorizationHeader(), emailAccount, new Callback<EmailAccount>() {
                public void success(EmailAccount newEmailAccount, Response response) {
                    newEmailAccount.save();
                    GAUtils.logEvent(context.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Email account successfully registered");
                    simpleCallback.success(context, newEmailAccount, response);
                }

                public void failure(RetrofitError error) {
                    GAUtils.logEvent(context.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Failed to register email account");
                    simpleCallback.failure(context, error);
                }
            });
        }
    }

    /**
     * Sends the edits under the account's own id. On success the local object is updated from the
     * server's reply, and that same local object, not the reply, is passed to the callback.
     */
    public void patchEmailAccount(final Context context, final EmailAccount editEmailAccount, final SimpleCallback<EmailAccount> simpleCallback) {
        if (Utils.isNetworkNotAvailable(context)) {
            simpleCallback.complete(context);
        } else {
            mApiV2.patchEmailAccount(getAuthorizationHeader(), editEmailAccount, editEmailAccount.id, new Callback<EmailAccount>() {
                public void success(EmailAccount newEmailAccount, Response response) {
                    editEmailAccount.saveFromServer(newEmailAccount);
                    GAUtils.logEvent(context.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Email changes successfully saved");
                    simpleCallback.success(context, editEmailAccount, response);
                }

                public void failure(RetrofitError error) {
                    GAUtils.logEvent(context.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Email changes failed to save");
                    simpleCallback.failure(context, error);
                }
            });
        }
    }

    /**
     * Only the id is sent. The local record is removed only after the server confirms, so a failed
     * call leaves it in place, and the callback receives the server's response object.
     */
    public void deleteEmailAccount(final Context context, final EmailAccount emailAccount, final SimpleCallback<EmailAccount> simpleCallback) {
        if (Utils.isNetworkNotAvailable(context)) {
            simpleCallback.complete(context);
        } else {
            mApiV2.deleteEmailAccount(getAuthorizationHeader(), emailAccount.id, new Callback<EmailAccount>() {
                public void success(EmailAccount deletedEmailAccount, Response response) {
                    emailAccount.delete();
                    GAUtils.logEvent(context.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Email successfully unregistered");
                    simpleCallback.success(context, deletedEmailAccount, response);
                }

                public void failure(RetrofitError error) {
                    GAUtils.logEvent(context.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Email failed to unregister");
                    simpleCallback.failure(context, error);
                }
            });
        }
    }

    /**
     * Convenience form that syncs accounts with a no-op callback, for callers that need only the
     * local side effect.
     */
    public void fetchEmailAccounts(final Context context) {
        fetchEmailAccounts(context, new SimpleCallback<List<EmailAccount>>());
    }

    /**
     * Reconciles local email accounts with the server list, matching records by email address.
     */
    public void fetchEmailAccounts(final Context context, final SimpleCallback<List<EmailAccount>> simpleCallback) {
        if (Utils.isNetworkNotAvailable(context)) {
            simpleCallback.complete(context);
        } else {
            mApiV2.fetchEmailAccounts(getAuthorizationHeader(), new Callback<EmailAccountWrapper>() {
                public void success(EmailAccountWrapper emailAccountWrapper, Response response) {
                    if (emailAccountWrapper != null && Utils.isNotEmpty(emailAccountWrapper.data)) {
                        List<Long> emailAccountIds = new ArrayList<>();
                        // Each server entry with a non-empty email either updates the local record
                        // with the same email or is saved as new, and its local id is recorded.
                        // Entries with an empty email are skipped, so no id is recorded for them.
                        for (EmailAccount emailAccount : emailAccountWrapper.data) {
                            if (Utils.isNotEmpty(emailAccount.email)) {
                                EmailAccount offlineEmailAccount = EmailAccount.fetchByEmail(emailAccount.email);
                                if (offlineEmailAccount == null) {
                                    emailAccount.save();
                                    emailAccountIds.add(emailAccount.getId());
                                } else {
                                    offlineEmailAccount.saveFromServer(emailAccount);
                                    emailAccountIds.add(offlineEmailAccount.getId());
                                }
                            }
                        }
                        // Removes every local account whose id was not collected. Example: the
                        // server returns A and B while local storage holds A and C; A is updated,
                        // B inserted and C deleted.
                        EmailAccount.deleteExcept(emailAccountIds);
                        // The callback gets the server's list, so for matched emails it receives
                        // the server objects rather than the updated local records.
                        simpleCallback.success(context, emailAccountWrapper.data, response);
                    } else {
                        // A null or empty server list clears all local accounts and reports
                        // success with a null list.
                        EmailAccount.deleteAll();
                        simpleCallback.success(context, null, response);
                    }
                }

                public void failure(RetrofitError error) {
                    simpleCallback.failure(context, error);
                }
            });
        }
    }

    /**
     * Runs only when a previous replenishment timestamp is stored; with none, no request is made.
     * The stored time is sent converted to UTC.
     */
    public void fetchReplenishment(final Context context) {
        if (!Utils.isNetworkNotAvailable(context)) {
            DateTime lastSocialReplenishmentTimestamp = AppSettings.getLastSocialReplenishmentTimestamp();
            if (lastSocialReplenishmentTimestamp != null) {
                mApiV2.fetchReplenishment(getAuthorizationHeader(), lastSocialReplenishmentTimestamp.toDateTime(DateTimeZone.UTC), new Callback<JsonObject>() {
                    @Override
                    public void failure(RetrofitError error) {
                    }

                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        SubscriptionStatus subscriptionStatus = Utils.checkSubscriptions();
                        // Replenishments are applied only when the subscription status is neither
                        // none nor professional. Any other status, or a null body, leaves
                        // everything untouched, including the stored timestamp.
                        if (jsonObject != null && !subscriptionStatus.equals(SubscriptionStatus.NO_SUBSCRIPTION) && !subscriptionStatus.equals(SubscriptionStatus.PROFESSIONAL)) {
                            try {
                                JsonArray contactReplenishments = jsonObject.getAsJsonArray("data");
                                if (contactReplenishments != null) {
                                    Iterator<JsonElement> contactIterator = contactReplenishments.iterator();
                                    while (contactIterator.hasNext()) {
                                        JsonObject contactReplenishment = contactIterator.next().getAsJsonObject();
                                        if (contactReplenishment != null) {
                                            // A missing cId makes get return null and this line
                                            // throw. The surrounding catch logs it, which abandons
                                            // the remaining entries and the timestamp update.
                                            long cId = contactReplenishment.get("cId").getAsLong();
                                            Contact contact = Contact.fetchById(cId);
                                            JsonElement contactMethodElem = contactReplenishment.get("contactMethod");
                                            JsonElement contactTimeElem = contactReplenishment.get("contactTime");
                                            if (contact != null && contactMethodElem != null && contactTimeElem != null) {
                                                ContactMethod contactMethod;
                                                // Maps the method text case-insensitively; anything
                                                // other than facebook or twitter, unknown values
                                                // included, becomes EMAIL.
                                                String contactMethodStr = contactMethodElem.getAsString();
                                                if ("facebook".equalsIgnoreCase(contactMethodStr)) {
                                                    contactMethod = ContactMethod.FACEBOOK;
                                                } else if ("twitter".equalsIgnoreCase(contactMethodStr)) {
                                                    contactMethod = ContactMethod.TWITTER;
                                                } else {
                                                    contactMethod = ContactMethod.EMAIL;
                                                }
                                                // contactTime is read as epoch milliseconds.
                                                DateTime contactTime = new DateTime(contactTimeElem.getAsLong());
                                                // A replenishment is applied only when it is newer
                                                // than the contact's last contact time, or when the
                                                // contact has never been contacted, so older or
                                                // equal events are ignored.
                                                if (contact.lastTimeContacted == null || contactTime.isAfter(contact.lastTimeContacted)) {
                                                    Contact.manualReplenishment(contact, contactMethod, contactTime);
                                                }
                                                contactReplenishment.get("rep").getAsInt();
                                            }
                                        }
                                    }
                                    // The timestamp moves to now only after the whole array is
                                    // processed. A thrown exception or a missing data array leaves
                                    // it unchanged, so the same window is requested again next
                                    // time.
                                    AppSettings.setLastSocialReplenishmentTimestamp(DateTime.now());
                                }
                            } catch (Exception e) {
                                Utils.logException(e);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds a JSON body with text, moodId and a share array of platform names; sharePlatforms
     * must be non-null because it is iterated directly. When offline nothing is sent and the
     * callback is never invoked. A null callback is allowed.
     */
    public void postStatus(final Context context, String text, Integer moodId, String[] sharePlatforms, final SimpleCallback<JsonObject> callback) {
        if (!Utils.isNetworkNotAvailable(context)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("text", text);
            jsonObject.addProperty("moodId", moodId);
            JsonArray platformArray = new JsonArray();
            for (String platform : sharePlatforms) {
                platformArray.add(platform);
            }
            jsonObject.add("share", platformArray);
            mApiV2.postStatus(getAuthorizationHeader(), jsonObject, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    if (callback != null) {
                        callback.success(context, jsonObject, response);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null) {
                        callback.failure(context, error);
                    }
                }
            });
        }
    }

    public void fetchEmergencies(final Context context) {
        if (!Utils.isNetworkNotAvailable(context)) {
            // The current time in whole seconds, used as both bounds of the filter.
            long timestamp = (DateTime.now().getMillis() / 1000);
            try {
                // Asks for emergencies that started before now and have not yet ended: start_date
                // < now and end_date >= now. For now = 1000 the string is
                // ["and",["<","start_date", 1000],[">=","end_date", 1000]].
                String filterQuery = "[\"and\",[\"<\",\"start_date\", " + timestamp + "],[\">=\",\"end_date\", " + timestamp + "]]";
                mApiV2.fetchEmergencies(getAuthorizationHeader(), filterQuery, new Callback<Emergency>() {
                    @Override
                    public void failure(RetrofitError error) {
                    }

                    @Override
                    public void success(Emergency ignored, Response response) {
                        InputStream inputStream = null;
                        try {
                            inputStream = response.getBody().in();
                            final char[] buffer = new char[1024];
                            StringBuilder out = new StringBuilder();
                            Reader in = new InputStreamReader(inputStream, "UTF-8");
                            int rsz = 0;
                            // Reads 1024 characters at a time until read returns -1 at end of
                            // stream.
                            while ((rsz = in.read(buffer, 0, buffer.length)) >= 0) {
                                out.append(buffer, 0, rsz);
                            }
                            String result = out.toString();
                            // Cuts from the first '[' through the ']' just before ,"_links",
                            // keeping that bracket through the +1, to get the bare emergencies
                            // array. If either marker is absent, the substring or the array parse
                            // throws, and the outer catch logs it.
                            String emergenciesObjectString = result.substring(result.indexOf("["), result.indexOf("],\"_links\"") + 1);
                            JSONArray emergenciesJsonArray = new JSONArray(emergenciesObjectString);
                            for (int i = 0; i < emergenciesJsonArray.length(); i++) {
                                // Each emergency is parsed in its own try, so a malformed entry is
                                // logged and skipped without stopping the rest.
                                try {
                                    JSONObject emergencyObject = emergenciesJsonArray.getJSONObject(i);
                                    Emergency emergency = new Emergency();
                                    emergency.name = emergencyObject.getString("name");
                                    // Start and end are parsed as full date-times and kept as
                                    // local dates, while incident_time keeps its time part.
                                    emergency.startDate = new DateTime(emergencyObject.getString("start_date")).toLocalDate();
                                    emergency.endDate = new DateTime(emergencyObject.getString("end_date")).toLocalDate();
                                    emergency.contactIds = emergencyObject.getString("contact_ids");
                                    emergency.city = emergencyObject.getString("city");
                                    emergency.country = emergencyObject.getString("country");
                                    emergency.incidentTime = new DateTime(emergencyObject.getString("incident_time"));
                                    // Only emergencies with contact ids are stored, and
                                    // replaceContactIds rewrites those ids first. An existing
                                    // record with the same name, start date and country is updated
                                    // rather than duplicated.
                                    if (Utils.isNotEmpty(emergency.contactIds)) {
                                        emergency.replaceContactIds();
                                        Emergency offlineEmergency = Emergency.fetchByNameAndStartDateAndCountry(emergency.name, emergency.startDate, emergency.country);
                                        if (offlineEmergency != null) {
                                            offlineEmergency.saveFromServer(emergency);
                                        } else {
                                            emergency.save();
                                        }
                                    }
                                } catch (Exception e) {
                                    Utils.logException(e);
                                }
                            }
                        } catch (Exception e) {
                            Utils.logException(e);
                        } finally {
                            // The body stream is closed on every path, and a failure to close is
                            // only logged.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    Utils.logException(e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The log overloads fall back to the application context and a null callback.
     */
    public void log(String text) {
        log(PririvikApplication.getContext(), text);
    }
    public void log(Context context, String text) {
        log(context, text, null);
    }
    /**
     * Sends the text, plus the super user id when one is known, without the authorization header
     * used by the other calls. When offline the entry is dropped and the callback is not invoked.
     */
    public void log(Context context, String text, SimpleCallback<JsonObject> callback) {
        if (!Utils.isNetworkNotAvailable(context)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("text", text);
            if (PririvikApplication.getSuperUserId() != null) {
                jsonObject.addProperty("userId", PririvikApplication.getSuperUserId());
            }
            mApiV2.log(jsonObject, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    if (callback != null) {
                        callback.success(context, jsonObject, response);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null) {
                        callback.failure(context, error);
                    }
                }
            });
        }
    }
}
