package com.pririvik.app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.pririvik.app.R;

public class LocationUtils {

	/**
	 * 300,000 ms, the same unit as the timestamps from Location.getTime().
	 */
	private final static int FIVE_MINUTES = 1000 * 60 * 5;

	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		// true means location should replace currentBestLocation, which always happens when there
		// is no current best. Once there is one, location must be non-null.
		boolean hasAlreadyBeenUpdated = false;

		if (currentBestLocation == null) {

			hasAlreadyBeenUpdated = true;

		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > FIVE_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;
			boolean isNewer = timeDelta > 0;
			

			// If it's been more than five minutes since the current location, use the new location
			if (isSignificantlyNewer) {

				hasAlreadyBeenUpdated = true;

				// If the new location is more than five minutes older, it must be worse
			} else if (isSignificantlyOlder) {

				hasAlreadyBeenUpdated = false;

			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				// Accuracy is a radius in meters, so a positive delta means less accurate. The int
				// cast truncates: being 0.7 m worse gives 0, which counts as neither more nor less
				// accurate.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
				
				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					hasAlreadyBeenUpdated = true;
				}
				else if (isNewer && !isLessAccurate) {
					hasAlreadyBeenUpdated = true;
				}
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					// Reached only when the fix is newer but less accurate. It is accepted from
					// the same provider if no more than 200 m worse.
					hasAlreadyBeenUpdated = true;
				}
			}
		}

		return hasAlreadyBeenUpdated;

	}
	
	private static boolean isSameProvider(String provider1, String provider2) {
		
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
		
	}
	
	
	public static boolean isBetterLocation(Location l, int expectedAccuracyDistance, long pollingFreq) {
		
		// getTime() is the fix's UTC time in ms. The fix's age, measured against the current
		// time, must be below pollingFreq.
		// Accuracy must be strictly below expectedAccuracyDistance. A null fix gives false.
		if (l != null) {
			
			float accuracy = l.getAccuracy();  
			long time = l.getTime();
			
			if ( (System.currentTimeMillis() - time < pollingFreq) && (accuracy < expectedAccuracyDistance) ) {
				
				return true;
				
			}
			
		}
		
		return false;
	}
	
	public static boolean gpsOrNetworkLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		// Each provider is checked in its own try, so an exception from one counts as disabled
		// without skipping the other.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			//do nothing
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			//do nothing
		}

		if (gps_enabled || network_enabled) {
			return true;
		}

		return false;
	}
	
	public static void checkLocationServices(final Context context) {
		// context must be able to host a dialog. Cancel only dismisses it.
		if (!gpsOrNetworkLocationEnabled(context)) { 
     // notify user
			Dialog dialog =  new AlertDialog.Builder(context)
			.setTitle(context.getResources().getString(R.string.gps_network_disabled))
			.setMessage(context.getResources().getString(R.string.gps_network_not_enabled))
			.setPositiveButton(context.getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
			
					Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
					context.startActivity(myIntent); 
					
				}
			})
			.setNegativeButton(context.getString(R.string.cancel), null)
			.create();

			Utils.setBackgroundToDialog(dialog);
			dialog.show();
		}
	}

}
