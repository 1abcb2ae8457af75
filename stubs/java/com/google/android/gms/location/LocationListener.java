// Stand-in for Play services' location listener (Play services is missing on the host).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
