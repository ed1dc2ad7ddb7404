// Stand-in for Google Play services: connection result (never a failure here).
package com.google.android.gms.common;

public class ConnectionResult {
}
