package com.google.android.gms.maps;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests see of the map stand-in, and the user's taps on it.
 */
public class MapProbe {

    public static GoogleMap map(FragmentActivity activity, int id) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).map;
    }

    public static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.markers) titles.add(marker.getTitle());
        return titles;
    }

    public static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.markers) {
            if (title.equals(marker.getTitle())) return marker;
        }
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    /** A tap on the marker: its listener, then (unless it consumed the tap) the info window. */
    public static void tap(GoogleMap map, String title) {
        Marker marker = marker(map, title);
        if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker)) {
            if (map.infoWindowAdapter != null && map.infoWindowAdapter.getInfoWindow(marker) == null) {
                map.infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    public static void tapInfoWindow(GoogleMap map, String title) {
        map.onInfoWindowClickListener.onInfoWindowClick(marker(map, title));
    }
}
