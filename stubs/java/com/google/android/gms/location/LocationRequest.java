// Stand-in for Play services' LocationRequest (Play services is missing on the host).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
