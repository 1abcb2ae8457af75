/*
 * Drives the executor search and favourites screens through Robolectric, with accounts built by
 * the helpers at the top: every executor shares one location and service category, and customers
 * get favourites through the server's add call. show() fills SearchActivity's form and returns the
 * intent for MapsActivity, whose executor list and SearchDTO the tests then inspect. Toast texts
 * mark the failure paths, so show() clears toasts before it clicks.
 */
package app.welvinor.com.welvinor24;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.SearchDTO;
import app.welvinor.com.welvinor24.view.adapter.list.FavoriteListAdapter;
import app.welvinor.com.welvinor24.view.activity.ExecuterInfoActivity;
import app.welvinor.com.welvinor24.view.activity.FavoriteListActivity;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;
import app.welvinor.com.welvinor24.view.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 11 and 12: search executors, and the favourites. */
public class SearchTest extends AppCase {

    /**
     * Each executor made here sits at 55.7, 37.6 in category 2 with service type 4, and differs
     * only by courier weight limit and status type; the returned string is what current() and
     * phone() are given.
     */
    private static String executor(int weight, String status) throws Exception {
        return account("EXECUTOR", "{description:'Курьер', serviceCategory:2, serviceTypes:[4], paymentForms:[1],"
                + " vehicleTypes:[5], maxWeightCourier:" + weight + ", latitude:55.7, longitude:37.6,"
                + " status:{type:'" + status + "',willBeFree:0}}");
    }

    /**
     * Gives the full stored number; the search field is typed with this number minus its first two
     * characters.
     */
    private static String phone(String token) {
        return current(token).get("phoneNumber").getAsString();
    }

    private static String customerWithFavourites(String... executors) throws Exception {
        String customer = account("CUSTOMER", "{}");
        // One add call per executor, using the id current() reports for it and the new customer's
        // token.
        for (String e : executors) call("ws/account/favorites/add?id=" + current(e).get("id"), token(customer));
        return customer;
    }

    /** Users' choice, then the courier form with the weight (none for favourites), then btn_show. */
    private Intent show(Intent intent, int users, String weight) {
        SearchActivity s = open(SearchActivity.class, intent);
        // Waiting for linear_main keeps the selections below from landing before the form is
        // shown.
        waitFor(() -> s.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE);
        ((Spinner) s.findViewById(R.id.spinnerType_Users)).setSelection(users);
        settle();
        if (weight != null) {
            ((Spinner) s.findViewById(R.id.spinnerType_Service)).setSelection(1);
            // Choosing service index 1 swaps in the courier form; et_amount disappearing marks
            // that the old form is gone, so the weight goes into the new one.
            waitFor(() -> s.findViewById(R.id.et_amount) == null);
            BidTest.type(s, R.id.et_max_weight, weight);
        }
        // After the clear, only a toast raised by this click can end the wait below.
        ShadowToast.reset();
        s.findViewById(R.id.btn_show).performClick();
        // Yields the MapsActivity intent, or null once the no-executors toast appears, which the
        // 2100000000 search in the first test expects.
        return started(MapsActivity.class, () -> "Исполнители не найдены".equals(ShadowToast.getTextOfLatestToast()));
    }

    @SuppressWarnings("unchecked")
    private static List<String> phones(Intent map) {
        List<String> phones = new ArrayList<>();
        // The extra must be a List of Profile; if it is absent, getSerializableExtra gives null
        // and the loop throws NullPointerException.
        for (Profile p : (List<Profile>) map.getSerializableExtra(Constant.SearchExecuter)) phones.add(p.getPhoneNumber());
        return phones;
    }

    @Test
    public void searchByPhoneByServiceFormAllOrFreeAndFavourites() throws Exception {
        // Ties the courier limit to a newly issued phone number, e.g. digits 5550001 after the
        // first two give 1000000000 + 5550001 = 1005550001; both executors get this same limit.
        int weight = 1000000000 + Integer.parseInt(newPhone().substring(2));
        String free = executor(weight, "FREE");
        String busy = executor(weight, "BUSY");
        signIn(customerWithFavourites(free));
        Intent intent = BidTest.fromMap(R.id.btn_exec, SearchActivity.class);

        SearchActivity search = open(SearchActivity.class, intent);
        // A three-digit number is rejected with the enter-number toast before any lookup.
        BidTest.type(search, R.id.et_phone, "912");
        search.findViewById(R.id.btn_search).performClick();
        assertEquals("Введите номер телефона!", ShadowToast.getTextOfLatestToast());
        // A number from newPhone() matches no executor, so the lookup ends in the not-found toast.
        BidTest.type(search, R.id.et_phone, newPhone());
        search.findViewById(R.id.btn_search).performClick();
        waitFor(() -> "Исполнитель не найден".equals(ShadowToast.getTextOfLatestToast()));
        BidTest.type(search, R.id.et_phone, phone(free).substring(2));
        search.findViewById(R.id.btn_search).performClick();
        // The false condition gives no early exit, so only the started card ends the wait.
        Intent card = started(ExecuterInfoActivity.class, () -> false);
        assertEquals(phone(free), ((Profile) card.getSerializableExtra("Profile")).getPhoneNumber());

        // Mode 0 with the courier weight must list both executors regardless of status, and the
        // SearchDTO carries type ALL and category 2, the category the executors were made with.
        Intent all = show(intent, 0, "" + weight);
        assertTrue(phones(all).contains(phone(free)) && phones(all).contains(phone(busy)));
        SearchDTO dto = (SearchDTO) all.getSerializableExtra(Constant.SearchDTO);
        assertEquals(SearchDTO.Type.ALL, dto.getType());
        assertEquals(2L, (long) dto.getServiceCategory());
        Intent onlyFree = show(intent, 1, "" + weight);
        assertTrue(phones(onlyFree).contains(phone(free)));
        assertFalse(phones(onlyFree).contains(phone(busy)));
        assertEquals(SearchDTO.Type.FREE, ((SearchDTO) onlyFree.getSerializableExtra(Constant.SearchDTO)).getType());
        // A weight of 2100000000 finds no executor, so the toast ends the wait and show() gives
        // null.
        assertNull(show(intent, 0, "2100000000"));
        // Mode 2 skips the courier form and must return exactly the one favourite, flagged with
        // IsFavorite.
        Intent favourites = show(intent, 2, null);
        assertEquals(java.util.Collections.singletonList(phone(free)), phones(favourites));
        assertTrue(favourites.getBooleanExtra(Constant.IsFavorite, false));
    }

    @Test
    public void aFormRebuiltWithoutTheRegionPickerSearchesInNoRegion() throws Exception {
        // This executor has category 1 and no coordinates.
        account("EXECUTOR", "{serviceCategory: 1, serviceTypes: [1], paymentForms: [1], vehicleTypes: [1],"
                + " loadingTypes: [1], width: 9, height: 9, length: 9, weight: 9, volume: 9, numberOfPassenger: 9,"
                + " status: {type: 'FREE', willBeFree: 0}}");
        signIn(account("CUSTOMER", "{}"));
        SearchActivity s = open(SearchActivity.class, null);
        waitFor(() -> s.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE);
        settle();
        // A region is picked after sw_popout is clicked, yet the SearchDTO sent to the map must
        // hold no region.
        s.findViewById(R.id.sw_popout).performClick();
        BidTest.pick(s, R.id.spinnerRegions, 1);
        ((Spinner) s.findViewById(R.id.spinnerType_Users)).setSelection(1);
        settle();
        s.findViewById(R.id.btn_show).performClick();
        // The test needs an intent here; a null from the toast path would fail with
        // NullPointerException at the assert.
        Intent map = started(MapsActivity.class, () -> "Исполнители не найдены".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((SearchDTO) map.getSerializableExtra(Constant.SearchDTO)).getRegion());
    }

    @Test
    public void aRecycledFavouritesRowKeepsTheServicesOfItsNewProfile() throws Exception {
        // documents is a category 2, type 4 executor and parcels a category 2, type 5 one, so
        // their rows show different service text.
        Profile documents = ExecuterInfoTest.profileOf(executor(1, "FREE"));
        Profile parcels = ExecuterInfoTest.profileOf(account("EXECUTOR", "{serviceCategory: 2, serviceTypes: [5],"
                + " status: {type: 'FREE', willBeFree: 0}}"));
        signIn(account("CUSTOMER", "{}"));
        FavoriteListActivity list = open(FavoriteListActivity.class, null);
        ListView rows = list.findViewById(R.id.list);
        FavoriteListAdapter adapter = new FavoriteListAdapter(list, Arrays.asList(documents, parcels));
        // A fresh row for parcels is filled first, showing that its services text loads before the
        // recycling check.
        View loaded = adapter.getView(1, null, rows);
        waitFor(() -> ((TextView) loaded.findViewById(R.id.txt_service)).length() > 0);
        // The row built for documents is passed back as convertView for parcels; after settle() it
        // must show parcels' services alone.
        View row = adapter.getView(0, null, rows);
        adapter.getView(1, row, rows);
        settle();
        assertEquals("Доставка посылок\n", ((TextView) row.findViewById(R.id.txt_service)).getText().toString());
    }

    @Test
    public void favouritesListShowsStatusesAndOpensCardWithRemove() throws Exception {
        String free = executor(1, "FREE");
        String busy = executor(1, "BUSY");
        // Favourites are added free first, busy second, and the rows are checked in that order.
        signIn(customerWithFavourites(free, busy));

        FavoriteListActivity list = open(FavoriteListActivity.class, null);
        ListView rows = list.findViewById(R.id.list);
        // The second row's services text fills after the row appears, so the wait covers both the
        // row count and that text.
        waitFor(() -> rows.getChildCount() == 2 && ((TextView) rows.getChildAt(1).findViewById(R.id.txt_service)).length() > 0);
        assertEquals("Доставка документов\n", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_service)).getText().toString());
        assertEquals("СВОБОДЕН", ((TextView) rows.getChildAt(0).findViewById(R.id.textView61)).getText().toString());
        assertEquals("ЗАНЯТ", ((TextView) rows.getChildAt(1).findViewById(R.id.textView61)).getText().toString());

        // Clicking the busy row opens its card with FromFavorite set, and the card then offers
        // removal instead of adding to favourites.
        rows.getChildAt(1).performClick();
        Intent card = started(ExecuterInfoActivity.class, () -> false);
        assertTrue(card.getBooleanExtra(Constant.FromFavorite, false));
        assertEquals(phone(busy), ((Profile) card.getSerializableExtra("Profile")).getPhoneNumber());
        ExecuterInfoActivity info = open(ExecuterInfoActivity.class, card);
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_remove).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.btn_favorite).getVisibility());
    }
}
