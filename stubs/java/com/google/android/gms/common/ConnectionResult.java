// Stand-in for Play services' ConnectionResult (Play services is missing on the host).
package com.google.android.gms.common;

public class ConnectionResult {
}
