/*
 * Stand-in for Google Play services' ConnectionResult: the reason a connection failed. The
 * stand-in GoogleApiClient always connects, so none is ever made here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
