/*
 * Background service that asks the GPS provider for fixes while it runs. Each fix is passed to a
 * new LocationWebService task. Nothing is requested without fine location permission. Updates are
 * removed when the service is destroyed.
 */
package app.welvinor.com.welvinor24.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

/**
 * While running, hands every location fix to LocationWebService, which reports it to the server.
 */
public class AndroidLocationServices extends Service implements LocationListener {

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without ACCESS_FINE_LOCATION the service still starts but never receives fixes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Minimum interval 10000 ms and minimum distance 0, so a fix arrives about every ten
            // seconds even when the device has not moved.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A new task per fix, because a task instance runs only once.
        new LocationWebService(this).execute(location);
    }

    @Override
    public void onDestroy() {
        // locationManager is set in onCreate, so this stops the callbacks that were registered
        // there.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null means the service cannot be bound. It is only started.
        return null;
    }
}
