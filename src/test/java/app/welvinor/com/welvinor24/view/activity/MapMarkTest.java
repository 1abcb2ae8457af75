/*
 * Builds a real MapsActivity over the map stub, passes createMark five Gson-parsed profiles and
 * two orders, and compares the marker titles MapProbe reads back, in insertion order. Only the two
 * located, non-OFFLINE profiles and both orders, whichever boolean they get, become markers.
 */
package app.welvinor.com.welvinor24.view.activity;

import app.welvinor.com.welvinor24.AppCase;
import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Profile;

import com.google.android.gms.maps.MapProbe;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class MapMarkTest extends AppCase {

    /** createMark skips OFFLINE profiles and those without coordinates, and cuts titles over 20 chars to 20 + "...". */
    @Test
    public void createMarkFiltersAndCutsTitles() {
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // createMark needs the map, which appears only after setup, so marking waits for
        // mGoogleMap.
        waitFor(() -> map.mGoogleMap != null);
        Gson gson = new Gson();
        String at = "latitude: 55.7, longitude: 37.6, serviceCategory: 1, ";
        // The first three profiles are dropped: one is OFFLINE, two lack coordinates.
        for (String p : new String[]{at + "description: 'offline', status: {type: 'OFFLINE'}",
                "latitude: 55.7, description: 'no longitude', status: {type: 'FREE'}",
                "description: 'nowhere', status: {type: 'FREE'}",
                at + "description: 'Грузоперевозки по всей России', vehicleTypes: [2], status: {type: 'FREE'}",
                at + "description: 'Ровно 20 знаков тут!', status: {type: 'BUSY'}"}) {
            map.createMark(gson.fromJson("{" + p + "}", Profile.class));
        }
        map.createMark(gson.fromJson("{latitude: '55.1', longitude: '37.2', description: 'Перевезти пианино на пятый этаж'}", OrderDTO.class), true);
        map.createMark(gson.fromJson("{latitude: '55.2', longitude: '37.3', description: 'Короткая'}", OrderDTO.class), false);
        // 'Грузоперевозки по всей России' keeps 20 characters, ending in 'вс', plus '...', while
        // the exactly 20-character description stays whole.
        assertEquals(Arrays.asList("Грузоперевозки по вс...", "Ровно 20 знаков тут!", "Перевезти пианино на...", "Короткая"),
                MapProbe.titles(map.mGoogleMap));
    }
}
