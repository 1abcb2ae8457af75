/*
 * Tests the executor's card as a signed-in customer sees it. An executor account is set up on the
 * server, its profile is read with profileOf and handed to the card with open, and the catalogue
 * lines, favourites, calls and map button are checked. Every favourite is read back from the
 * server with favourites, and the map is opened with the intent the card started.
 */
package app.welvinor.com.welvinor24;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.view.activity.ExecuterInfoActivity;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the executor's card. */
public class ExecuterInfoTest extends AppCase {

    @Test
    public void cardNamesCatalogueEntriesKeepsFavouritesCallsAndShowsTheExecutorOnTheMap() throws Exception {
        // The description carries this tag so the executor's marker can be found by its title
        // among the others.
        String t = MapsTest.tag();
        String executor = account("EXECUTOR", "{name: 'Ivan', description: 'Card " + t + "', serviceCategory: 1,"
                + " serviceTypes: [1, 3], vehicleTypes: [2], paymentForms: [1, 3], loadingTypes: [2, 3],"
                + " latitude: 55.61, longitude: 37.51, status: {type: 'FREE', willBeFree: 0}}");
        String customer = account("CUSTOMER", "{}");
        signIn(customer);
        // With the permission granted, the call button starts the call itself instead of asking
        // for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Profile profile = profileOf(executor);

        ExecuterInfoActivity card = open(profile, false);
        // The lines are filled only after the catalogues load, so an empty first line means they
        // are not ready yet.
        waitFor(() -> text(card, R.id.txt_service_type).length() > 0);
        assertEquals("Переезд\nУслуги грузчиков\n", text(card, R.id.txt_service_type));
        assertEquals("Грузовик до 5 т\n", text(card, R.id.txt_vehicle));
        assertEquals("Наличные\nБезналичный расчёт\n", text(card, R.id.txt_pay));
        assertEquals("Боковая\nВерхняя\n", text(card, R.id.txt_type_load));

        card.findViewById(R.id.btn_favorite).performClick();
        // Adding a favourite goes through the server, so the check waits for the server's list.
        waitFor(() -> favourites(customer).contains(profile.getId()));

        card.findViewById(R.id.btn_call).performClick();
        Intent call = lastStarted(card);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + profile.getPhoneNumber(), call.getDataString());
        // Robolectric now throws when no activity takes an intent, and the card answers with the
        // error toast.
        shadowOf(app).checkActivities(true);  // a device where no dialer takes the call
        card.findViewById(R.id.btn_call).performClick();
        assertEquals("Возникла ошибка ", ShadowToast.getTextOfLatestToast());
        // Switched back off so the later button clicks can start their screens.
        shadowOf(app).checkActivities(false);

        card.findViewById(R.id.btn_map).performClick();
        Intent show = lastStarted(card);
        assertEquals(MapsActivity.class.getName(), show.getComponent().getClassName());
        JsonObject moved = token(executor);
        moved.addProperty("latitude", 55.66);
        moved.addProperty("longitude", 37.56);
        // The executor moves after the card was opened, so the map must show the new position
        // rather than the one in the profile.
        call("ws/account/location", moved);
        GoogleMap map = MapProbe.map(open(MapsActivity.class, show), R.id.map);
        waitFor(() -> MapProbe.titles(map).contains("Card " + t)
                && MapProbe.marker(map, "Card " + t).getPosition().latitude == 55.66);
        MapsTest.assertAt(MapProbe.marker(map, "Card " + t), 55.66, 37.56);

        ExecuterInfoActivity favourite = open(profile, true);
        // Opened from favourites, the card offers removal in place of the favourite button.
        assertEquals(View.VISIBLE, favourite.findViewById(R.id.btn_remove).getVisibility());
        assertEquals(View.GONE, favourite.findViewById(R.id.btn_favorite).getVisibility());
        favourite.findViewById(R.id.btn_remove).performClick();
        waitFor(favourite::isFinishing);
        assertFalse(favourites(customer).contains(profile.getId()));

        String offline = account("EXECUTOR", MapsTest.executor("Off " + t, 55.6, 37.5, "OFFLINE"));
        ExecuterInfoActivity gone = open(profileOf(offline), false);
        gone.findViewById(R.id.btn_map).performClick();
        // An executor who is OFFLINE is not shown on the map; the card only shows the toast and
        // starts nothing.
        assertEquals("Пользователь не в сети", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(gone));
    }

    /** The profile as the map hands it over (the server's JSON, read by the app's model). */
    static Profile profileOf(String token) {
        JsonObject profile = current(token);
        // The token is dropped so the card gets only the profile fields that the map would hand
        // over.
        profile.remove("token");
        return GSON.fromJson(profile, Profile.class);
    }

    static List<Long> favourites(String token) {
        List<Long> ids = new ArrayList<>();
        // Collects the id of each favourite on the server, in reply order.
        for (JsonElement p : call("ws/account/favorites/list", token(token)).getAsJsonArray()) {
            ids.add(p.getAsJsonObject().get("id").getAsLong());
        }
        return ids;
    }

    static String text(ExecuterInfoActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    ExecuterInfoActivity open(Profile profile, boolean fromFavourites) {
        Intent intent = new Intent(app, ExecuterInfoActivity.class).putExtra("Profile", profile);
        // The extra is added only when true, so its absence gives the ordinary card.
        if (fromFavourites) intent.putExtra(Constant.FromFavorite, true);
        return open(ExecuterInfoActivity.class, intent);
    }


}
