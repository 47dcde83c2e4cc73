/*
 * Tracks the device position in a background service and pushes meaningful moves to the server.
 * Each start command connects a Google API client. Once connected, the service reports the last
 * known fix and subscribes to fused location updates, keeping a new fix only when it beats the
 * previous one. Every accepted fix goes to one shared worker thread, which resolves it to a place,
 * saves it as the user's current location and alerts about nearby contacts. Updates are removed
 * and the client disconnected when the service is destroyed.
 */
package com.pririvik.app.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pririvik.app.googleapis.PlaceFinder;
import com.pririvik.app.googleapis.TimezoneFinder;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.util.LocationUtils;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

public class LocationUpdateService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Static and created only once, so every instance of the service shares one worker thread, and
     * location jobs run one at a time in submission order.
     */
    private static ExecutorService executorService = null;
    private GoogleApiClient mGoogleApiClient;
    /**
     * The best fix seen in update callbacks; the last-known fix reported from onConnected is not
     * stored here.
     */
    private Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // connect is called on each start, while the client itself is built once in onCreate.
        mGoogleApiClient.connect();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed only while the client is connected, and the client is then
        // disconnected in every case.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns null.
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Start location update
        // Get the last location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission, neither the last-known fix nor the update
            // subscription is used, and the service stays idle.
            updateLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
        }
        // Set the location request
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000 * 60 * 60); // set update interval every 1 hour
        mLocationRequest.setFastestInterval(1000 * 60); // set update interval every 1 minute
        mLocationRequest.setSmallestDisplacement(100);  // set update displacement every 100 m
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Update the location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix is always accepted; later ones replace it only when isBetterLocation says
        // so.
        if (lastLocation == null || LocationUtils.isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            updateLocation(lastLocation);
        }
    }

    private void updateLocation(Location location) {
        // A null fix is ignored.
        if (location != null) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    UserProfile superProfile = UserProfile.getSuperProfile();
                    // Runs on the worker thread and needs both network and a super profile;
                    // otherwise the fix is dropped.
                    if (Utils.isNetworkAvailable(getApplicationContext()) && superProfile != null) {
                        final com.pririvik.app.model.online.Location currentLocation = PlaceFinder.findPlace(location.getLatitude(), location.getLongitude());
                        if (currentLocation != null) {
                            com.pririvik.app.model.online.Location onlineLocation = com.pririvik.app.model.online.Location.fetchLocationByTypeAndUser(superProfile.id, LocationType.CURRENT);
                            if (onlineLocation != null) {
                                // Reusing the stored CURRENT record's id makes saveOnline update
                                // that record instead of creating another.
                                currentLocation.id = onlineLocation.id;
                                // Moved to another city: clear town touches and update timezone
                                if (com.pririvik.app.model.online.Location.isInSameCity(onlineLocation, currentLocation) != 1) {
                                    TouchObject.deleteAllTouchesByType(TouchObject.TouchTypes.FRIEND_IN_TOWN, TouchObject.TouchTypes.IN_FRIENDS_TOWN);
                                    // Update timezone
                                    currentLocation.timezone = TimezoneFinder.findTimezone(currentLocation.getCityCountry());
                                }
                            } else {
                                // Set timezone
                                currentLocation.timezone = TimezoneFinder.findTimezone(currentLocation.getCityCountry());
                            }
                            currentLocation.locationType = LocationType.CURRENT;
                            currentLocation.userId = superProfile.id;
                            currentLocation.saveOnline();
                            String names = "";
                            // Fetches contacts around the new coordinates, passing 2 and a cutoff
                            // three hours before now to the query.
                            List<Contact> nearByContacts = Contact.fetchAllInSquareBound(currentLocation.latitude, currentLocation.longitude, 2, DateTime.now().minusHours(3));
                            if (!Utils.isEmpty(nearByContacts)) {
                                DateTime now = DateTime.now();
                                List<Contact> alerted = new ArrayList<>();
                                for (Contact nearBy : nearByContacts) {
                                    Boolean alertEnabled = nearBy.isLocationAlertEnabled();
                                    // A contact is alerted only when it has no resolved user id
                                    // and its alert setting is on or unset.
                                    if (nearBy.resolvedUserId == null && (alertEnabled == null || alertEnabled)) {
                                        alerted.add(nearBy);
                                    }
                                }
                                // Joins the names so the first stands alone, the last is preceded
                                // by " and " and the middle ones by ", ". For Ann, Bob and Cy this
                                // gives "Ann, Bob and Cy"; for two names it gives "Ann and Bob".
                                for (int i=0;i<alerted.size();i++) {
                                    Contact nearBy = alerted.get(i);
                                    if (Utils.isEmpty(names)) {
                                        names += nearBy.name;
                                    } else if (i == alerted.size() - 1) {
                                        names += " and " + nearBy.name;
                                    } else {
                                        names += ", " + nearBy.name;
                                    }
                                    // Every alerted contact gets the same alert time and is saved,
                                    // and one notification then carries the joined names and the
                                    // count.
                                    nearBy.lastTimeLocationAlert = now;
                                    nearBy.save();
                                }
                                if (!alerted.isEmpty()) {
                                    NotificationUtils.generateFriendsNearby(LocationUpdateService.this, names, alerted.size());
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
