/*
 * Checks Android runtime permissions and reports through a PermissionsCallback whether each one is
 * granted. request stores the activity, permissions and callback, and collects the permissions not
 * yet granted. It then reports at once or hands itself to the activity. The later calls read those
 * stored fields, so request must run first.
 */
package com.pririvik.app.common;

import android.support.v4.app.ActivityCompat;

import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionsRequest {

	private BaseFragmentActivity fragmentActivity;
	private String[] permissions;

	private PermissionsCallback permissionsCallback;
	/**
	 * request fills this with each permission the activity reports as not granted, and
	 * getMessage() passes it to the subclass.
	 */
	private List<String> declinedPermissions = new ArrayList<>();

	private boolean userInteraction = true;

	public abstract String getMessage(List<String> declinedPermissions);

	public String getMessage() {
		return getMessage(declinedPermissions);
	}

	public void request(BaseFragmentActivity fragmentActivity, boolean userInteraction, PermissionsCallback callback, String... permissions) {
		this.fragmentActivity = fragmentActivity;
		this.permissions = permissions;
		this.permissionsCallback = callback;
		this.userInteraction= userInteraction;

		for (String permission : permissions) {
			if (!fragmentActivity.checkPermission(permission)) {
				declinedPermissions.add(permission);
			}
		}

		// If nothing was declined, the callback fires right away without asking the activity.
		if (declinedPermissions.size() == 0) {
			callResult();
		}
		else {
			fragmentActivity.requestPermissions(this);
		}
	}

	/**
	 * Convenience form whose message is a string resource id. A null id gives a null message, and
	 * the declined list is ignored.
	 */
	public static void request(final BaseFragmentActivity fragmentActivity, final Integer message, boolean userInteraction, PermissionsCallback callback, String... permissions) {
		PermissionsRequest permissionsRequest = new PermissionsRequest() {
			@Override
			public String getMessage(List<String> declinedPermissions) {
				return message == null ? null : fragmentActivity.getString(message);
			}
		};

		permissionsRequest.request(fragmentActivity, userInteraction, callback, permissions);
	}

	public boolean isUserInteraction() {
		return userInteraction;
	}

	public List<String> getDeclinedPermissions() {
		return declinedPermissions;
	}

	public void setPermissions(String[] permissions) {
		this.permissions = permissions;
	}

	/**
	 * Rechecks every permission so the array lines up with permissions by index. For example, two
	 * permissions with only the second granted give false, true.
	 */
	public void callResult() {
		Boolean[] result = new Boolean[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			result[i] = fragmentActivity.checkPermission(permissions[i]);
		}

		permissionsCallback.onResult(result);
	}

	/**
	 * Returns true as soon as any permission needs a rationale, so an empty array gives false.
	 */
	public boolean shouldShowRequestPermissionRationale() {
		boolean show = false;
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, permission)) {
				show = true;
				break;
			}
		}
		return show;
	}

	/**
	 * Uses the same any-match rule, checked against the flags kept in AppSettings.
	 */
	public boolean isPermissionAsked() {
		boolean show = false;
		for (String permission : permissions) {
			if (AppSettings.isPermissionAsked(permission)) {
				show = true;
				break;
			}
		}
		return show;
	}

}
