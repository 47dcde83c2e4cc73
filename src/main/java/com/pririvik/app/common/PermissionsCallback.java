/*
 * Callback interface that receives one Boolean result for each permission that was requested.
 */
package com.pririvik.app.common;

public interface PermissionsCallback {
	public void onResult(Boolean... results);
}
