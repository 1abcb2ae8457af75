/*
 * Shows a Google map of executor profiles or orders and keeps it current by polling the server
 * every 15 seconds, using java.util.Timer tasks that post each round to the main thread through a
 * Handler. onCreate copies search results, filters, a single executer or an order to place from
 * the intent into static fields that outlive the instance. Half a second after onResume, setType
 * picks the mode: in mode 0 or with the quick token it polls a profile list or one executer's
 * profile, otherwise it polls the orders for an executor account. Every redraw clears the map and
 * both marker-to-data maps together, and a second tap on the same marker opens a detail screen.
 * hashCurrentToken, set in onResume and zeroed in onPause, drops order replies and polls started
 * before the last pause or resume. onPause cancels and nulls each timer, so the null checks in the
 * starters allow a fresh start.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.Constant;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.AuthorizationResponse;
import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.SearchDTO;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.services.AndroidLocationServices;
import app.welvinor.com.welvinor24.util.MarkFactory;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.util.helper.NotificationHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own callback for the map fragment, the Google API client, fused location
 * updates and the three buttons, so all of them work on the same fields.
 */
public class MapsActivity extends BaseActivity
      implements OnMapReadyCallback,
                 LocationListener,
                 GoogleApiClient.ConnectionCallbacks,
                 GoogleApiClient.OnConnectionFailedListener,
                 View.OnClickListener {


    /**
     * Latest instance. onCreate finishes the one it replaces, and the location settings dialog
     * starts its intent through it.
     */
    static MapsActivity activity;
    /**
     * Search state is kept in static fields so it survives the instance being replaced. onCreate
     * fills it from intent extras, resetSE clears it, and getExecuters reads it on each poll.
     * listSE holds the last unfiltered reply.
     */
    private static List<Profile> listSE = null;
    private static Profile executer = null;
    private static SearchDTO searchDTO = null;
    /**
     * Filters applied in getExecuters: isFree keeps only FREE profiles and isPoput only ASSOCIATED
     * ones. isFavorite switches the source to the favourites list.
     */
    private static boolean isFavorite = false, isPoput = false, isFree = false, isEmpty = false;

    private View   btn_exec;
    private View   btn_confirm;
    private View   btn_bid;
    private View   img_cross;
    /**
     * Each timer is null while it is not running. onPause cancels and nulls all three, and every
     * starter checks for null so that only one timer of each kind runs.
     */
    private Timer  timerOrders;
    private Timer  timerExecutor;
    private Timer  timerExecutors;
    private View   pb_load;
    private View   root;
    /**
     * Order waiting for a place. When it is set, setType shows only the confirm button, and
     * onClick writes the camera centre into it before sending.
     */
    private OrderDTO confirmOrder;
    /**
     * When the confirm button is pressed, true selects updateOrder and false selects createOrder.
     */
    private boolean  isUpdate;

    private boolean isPaused;

    /**
     * Lookups for openNewAction. They are cleared with each mGoogleMap.clear(), so they hold only
     * markers that are on the map now.
     */
    Map<Marker,OrderDTO> mapsOrders   = new HashMap<>();
    Map<Marker,Profile> mapsProfiles = new HashMap<>();

    GoogleMap mGoogleMap;
    SupportMapFragment mapFrag;

    LocationRequest mLocationRequest;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    GoogleApiClient mGoogleApiClient;


    /**
     * Last tapped order and profile. openNewAction compares them by identity, so after a redraw,
     * which stores freshly parsed objects, the next tap on a marker only selects it again.
     */
    OrderDTO prevOrder   = null;
    Profile  prevProfile = null;

    /**
     * Generation token for the order polling chain. onResume sets it to the current time and
     * onPause to 0. setType, each updateType tick and OrdersCallback act only while the token they
     * carry still equals it, so work started before the last pause or resume is dropped.
     */
    static long hashCurrentToken = 0;


    /**
     * Lets toMap animate to the executer only once, so later polls do not pull the camera back
     * after the user has moved it.
     */
    boolean cameraCentered = false;

    /**
     * Period in milliseconds of all three polls. Each poll also fires once right away, because the
     * schedule delay is 0.
     */
    private long deltaTime = 15000;

    /**
     * Camera centre, updated by the camera move listener. The bid and confirm buttons read it, and
     * fall back to the current camera target when no move has happened yet.
     */
    private LatLng locationNow;

    /**
     * Polls the shown executer's profile: one request at once, then one every deltaTime ms, each
     * reply going through ProfileByPhoneResponse to toMap. A TimerTask runs on the timer's own
     * thread, so it posts to a Handler made here, which is bound to the calling thread's looper,
     * where the map and views may be touched. Nothing is scheduled without an executer.
     */
    void updateProfileMap() {
        if (executer != null) {
            timerExecutor = new Timer();
            final Handler uiHandler = new Handler();
            timerExecutor.schedule(new TimerTask() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The executer is read again at each tick, since toMap or a later
                            // instance may have replaced it. With the quick token the public
                            // endpoint is called without a token; otherwise the account token is
                            // attached.
                            SearchDTO searchDTO = new SearchDTO();
                            if (executer != null) {
                                searchDTO.setPhoneNumber(executer.getPhoneNumber());
                                if (AccountHelper.isQuickToken()) {
                                    App.getAPISericeObject().searchProfileByPhonePublic(searchDTO).enqueue(new ProfileByPhoneResponse());
                                } else {
                                    searchDTO.setToken(AccountHelper.getToken());
                                    App.getAPISericeObject().searchProfileByPhone(searchDTO).enqueue(new ProfileByPhoneResponse());
                                }
                            }
                        }
                    });
                }
            }, 0, deltaTime);
        }
    }



    /**
     * Redraws the map with only the marker for pr, then starts the polls the current state needs.
     * Nothing happens until onMapReady has set mGoogleMap.
     */
    void toMap(Profile pr) {
        if (mGoogleMap != null) {
            mGoogleMap.clear();
            // Only an executer that is already shown is refreshed with the newer profile; when
            // none is set, executer stays null.
            if (executer != null) executer = pr;
            if (pr.getLatitude() != null && pr.getLongitude() != null) {
                LatLng loc = new LatLng(pr.getLatitude(), pr.getLongitude());
                createMark(pr);
                // On the first call only, the camera animates to the profile at zoom 12.
                if (!cameraCentered) {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 12.0f));
                    cameraCentered = true;
                }
            }
            // Profile polling starts only outside a list search and only when it is not already
            // running.
            if(searchDTO == null && timerExecutor == null) {
                updateProfileMap();
            }
            // With a search result present, list polling also starts, and its replies clear the
            // map and draw the list.
            if (listSE != null) {
                showPB(false);
                if (timerExecutors == null)updateExecuterMarks();
            }
        }
    }



    /**
     * While loading, every view under root is disabled and the progress view is shown; passing
     * false restores both.
     */
    void showPB(boolean show) {
        if (show) {
            ViewUtil.enableViews(root, false);
            pb_load.setVisibility(View.VISIBLE);
        } else {
            ViewUtil.enableViews(root, true);
            pb_load.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_maps);


        NotificationHelper.notification(this);
        Intent intent = getIntent();

        // Only one map screen is kept, so the previous instance is finished. Its static search
        // state is cleared unless the new intent names an executer; the extras below then fill it
        // again.
        if (activity != null) {
            activity.finish();
            if (!intent.hasExtra(Constant.Profile)) {
                resetSE();
            }
        }
        activity = this;
        mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady. Until then mGoogleMap is null and the drawing calls
        // are skipped.
        mapFrag.getMapAsync(this);

        btn_exec = findViewById(R.id.btn_exec);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_bid = findViewById(R.id.btn_bid);
        img_cross = findViewById(R.id.img_cross);
        pb_load = findViewById(R.id.pb_load);
        root = findViewById(R.id.root);

        btn_exec.setOnClickListener(this);
        btn_bid.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

        // Each group of extras overwrites only its own fields. Absent extras leave whatever the
        // previous instance set, unless resetSE cleared it above.
        if (intent.hasExtra(Constant.SearchExecuter)) {

                listSE = (List<Profile>) intent.getSerializableExtra(Constant.SearchExecuter);
                searchDTO = (SearchDTO) intent.getSerializableExtra(Constant.SearchDTO);
                isFavorite = intent.getBooleanExtra(Constant.IsFavorite, false);
                isFree = intent.getBooleanExtra(Constant.IsFree, false);
                isPoput = intent.getBooleanExtra(Constant.IsPoput, false);
                isEmpty = intent.getBooleanExtra(Constant.IsEmpty, false);

        }
        if (intent.hasExtra(Constant.Profile)) {

                executer = (Profile) intent.getSerializableExtra(Constant.Profile);

        }
        if (intent.hasExtra(Constant.ConfirmOrder)) {

                confirmOrder = (OrderDTO) intent.getSerializableExtra(Constant.ConfirmOrder);
                isUpdate = intent.getBooleanExtra(Constant.IsUpdate, false);

        }
    }

    /**
     * Polls the profile list: getExecuters runs at once and then every deltaTime ms, on the thread
     * that created the Handler. Callers check timerExecutors for null first, because a second call
     * would replace the field while the older timer kept running.
     */
    void updateExecuterMarks() {
        timerExecutors = new Timer();
        final Handler uiHandler = new Handler();
        timerExecutors.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getExecuters();
                    }
                });
            }
        }, 0, deltaTime);
    }

    /**
     * Fetches either the favourites list (when isFavorite is set) or a public search with
     * searchDTO. In both cases every marker is replaced with the reply. Nothing happens if neither
     * is set.
     */
    void  getExecuters(){
        if (searchDTO != null || isFavorite) {
            if (isFavorite) {
                App.getAPISericeObject().getLitsFavorites(AccountHelper.getAccountResponse()).enqueue(new Callback<List<Profile>>() {
                    @Override
                    public void onResponse(Call<List<Profile>> call, Response<List<Profile>> response) {
                        // A reply is used only while an account token is set and NetUtil.checkCode
                        // returns false for the response.
                        if (MapsActivity.this != null && (!AccountHelper.getToken().isEmpty())) {
                            if (!NetUtil.checkCode(MapsActivity.this, response) && response.body()!=null) {
                                // The list keeps every profile, so listSE stays unfiltered and the
                                // filters apply only to the drawn markers.
                                LinkedList<Profile> list = new LinkedList<>();
                                if (response.body() != null)
                                    for (Profile pr : response.body()) list.add(pr);
                                if (mGoogleMap != null) {
                                    // The map and both lookups are cleared together, so no marker
                                    // stays mapped to data it no longer shows.
                                    mGoogleMap.clear();
                                    mapsProfiles.clear();
                                    mapsOrders.clear();
                                    for (Profile pr : list) {
                                        // skip executers that don't match the selected status filters
                                        if ((isFree && pr.getStatus().getType() != StatusDTO.Type.FREE) ||
                                                (isPoput && pr.getStatus().getType() != StatusDTO.Type.ASSOCIATED)) {
                                            // With isFree set, a profile whose status is
                                            // ASSOCIATED is skipped. With isFree and isPoput both
                                            // set, a status can match only one of them, so no
                                            // profile is drawn.
                                            continue;
                                        }
                                        createMark(pr);
                                    }
                                }
                                listSE = list;
                                if (timerExecutors == null) updateExecuterMarks();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Profile>> call, Throwable t) {
                        // A failed request still leaves polling in place, starting it when no list
                        // timer exists, so the list is asked for again after deltaTime.
                        if (timerExecutors == null) updateExecuterMarks();
                    }
                });
            } else {
                // Public search using searchDTO. The reply is handled like the favourites reply
                // above, with the same status filters.
                App.getAPISericeObject().searchPublic(searchDTO).enqueue(new Callback<LinkedList<Profile>>() {
                    @Override
                    public void onResponse(Call<LinkedList<Profile>> call, Response<LinkedList<Profile>> response) {
                        if (!AccountHelper.getToken().isEmpty()) {
                            if (!NetUtil.checkCode(MapsActivity.this, response)  && response.body()!=null) {
                                LinkedList<Profile> list = new LinkedList<>();
                                if (response.body() != null)
                                    for (Profile pr : response.body())
                                        list.add(pr);
                                if (mGoogleMap != null) {
                                    mGoogleMap.clear();
                                    mapsProfiles.clear();
                                    mapsOrders.clear();
                                    for (Profile pr : response.body()) {
                                        // skip executers that don't match the selected status filters
                                        if ((isFree && pr.getStatus().getType() != StatusDTO.Type.FREE) ||
                                                (isPoput && pr.getStatus().getType() != StatusDTO.Type.ASSOCIATED)) {
                                            continue;
                                        }
                                        createMark(pr);
                                    }
                                }
                                listSE = list;
                                if (timerExecutors == null) updateExecuterMarks();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LinkedList<Profile>> call, Throwable t) {
                        if (timerExecutors == null) updateExecuterMarks();
                    }
                });
            }

        }
    }

    @Override
    protected void onResume() {
        // Executor accounts lose the buttons here and are sent to ProfileExecuterActivity if no
        // service category is set yet.
        checkIfExecuter();
        // Stopping before starting makes the location service begin anew on each resume.
        stopService(new Intent(MapsActivity.this, AndroidLocationServices.class));
        startService(new Intent(MapsActivity.this, AndroidLocationServices.class));
        // A new token invalidates every order request and poll started under the previous one. The
        // delayed runnable below reads the field when it runs, so its own setType call always
        // matches.
        hashCurrentToken = System.currentTimeMillis();
        // The mode is chosen 500 ms later, on the thread that runs onResume.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               // The whole screen stays disabled until a branch of setType or the orders callback
               // calls showPB(false).
               showPB(true);
               setType(hashCurrentToken);
            }
        }, 500);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each timer is cancelled and its field nulled, so the null checks in the starters let the
        // next resume start fresh ones.
        if (timerOrders != null) {
            timerOrders.cancel();
            timerOrders = null;
        }
        if (timerExecutor != null) {
            timerExecutor.cancel();
            timerExecutor = null;
        }
        if (timerExecutors != null) {
            timerExecutors.cancel();
            timerExecutors = null;
        }
        // Location updates are removed only from a connected client. The my-location button or
        // onConnected requests them again.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        // Replies and polls still on their way while paused do nothing; onResume issues a new
        // token.
        hashCurrentToken = 0;
    }

    /**
     * Accounts whose role is EXECUTOR see no buttons. One without a service category is sent to
     * ProfileExecuterActivity and this screen closes.
     */
    private void checkIfExecuter() {
        Profile profile = AccountHelper.getProfile();
        if (profile != null && profile.getRole()!=null && profile.getRole().equals(SignupForm.Account.Type.EXECUTOR.name())) {
            showBTN(TypeBTN.NONE);
            if (profile.getServiceCategory() == null) {
                Intent intent2 = new Intent(MapsActivity.this, ProfileExecuterActivity.class);
                startActivity(intent2);
                finish();
            }
        }
    }

    /**
     * Order polling for executor mode: setType runs with the given token at once and then every
     * deltaTime ms, so each tick sends a fresh orders request. Ticks that carry an older token do
     * nothing, but the timer itself stops only in onPause.
     */
    void updateType(final long hashMyCode) {
        timerOrders = new Timer();
        final Handler uiHandler = new Handler();
        timerOrders.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hashMyCode == hashCurrentToken)
                            setType(hashMyCode);
                    }
                });
            }
        }, 0, deltaTime);
    }

    /**
     * Picks the screen's mode for the current account and starts the matching work. Mode 0 or the
     * quick token shows the search buttons, then either list polling, the single executer or the
     * confirm step. Any other mode hides the buttons and requests the executor's orders, and the
     * reply starts order polling. Every branch except the orders one hides the progress view that
     * onResume showed; there, OrdersCallback hides it.
     */
    private void setType(long hashMyCode) {
        if (hashMyCode == hashCurrentToken) {
            if (AccountHelper.getCurrentMode() == 0 || AccountHelper.getToken() == AccountHelper.quickToken) {
                showBTN(TypeBTN.ORIGIN);
                // With the quick token, bidding is hidden and an empty SearchDTO makes list
                // polling run a public search.
                if (AccountHelper.isQuickToken()) {
                    btn_bid.setVisibility(View.GONE);
                    searchDTO = new SearchDTO();
                    if (!AccountHelper.isQuickToken()) {
                        searchDTO.setToken(AccountHelper.getToken());
                    }
                    showPB(false);
                    if (timerExecutors == null) updateExecuterMarks();
                } else {
                    AuthorizationResponse ar = new AuthorizationResponse();
                    ar.setToken(AccountHelper.getToken());
                    // A pending order takes precedence over any executer or search: only the
                    // confirm button is shown and nothing is polled.
                    if (confirmOrder != null) {
                        showPB(false);
                        showBTN(TypeBTN.CONFIRM);
                    } else {
                        if (Objects.equals(AccountHelper.getToken(), AccountHelper.quickToken)) {
                            showPB(false);
                        } else {
                            // A single executer is drawn. toMap starts profile polling when no
                            // search is set.
                            if (executer != null) {
                                showPB(false);
                                toMap(executer);
                            } else {
                                // Search results from the intent are already in listSE, so polling
                                // redraws them with the stored filters.
                                if (listSE != null) {
                                    showPB(false);
                                    if (timerExecutors==null)updateExecuterMarks();
                                } else {
                                    // When no search is given, a SearchDTO carrying the account
                                    // token becomes the default search and polling begins with it.
                                    searchDTO = new SearchDTO();
                                    if (!AccountHelper.isQuickToken()) {
                                        searchDTO.setToken(AccountHelper.getToken());
                                    }
                                    showPB(false);
                                    if (timerExecutors == null) updateExecuterMarks();
                                }
                            }
                        }
                    }
                }
            } else {
                // Executor side: the buttons are hidden and this account's orders are requested.
                // The callback carries hashMyCode, so a reply arriving after a pause or a newer
                // resume is dropped.
                showBTN(TypeBTN.NONE);
                AuthorizationResponse ar = new AuthorizationResponse();
                ar.setToken(AccountHelper.getToken());
                App.getAPISericeObject().getOrdersForExecuter(ar).enqueue(new OrdersCallback(hashMyCode, true));
            }
        }
    }


    /**
     * Two-tap handling for a marker: the first tap records its profile or order, and a second tap
     * on the same marker opens its details. Profiles are looked up first. A marker in neither map,
     * such as the current-position marker, changes nothing.
     */
    private boolean openNewAction(Marker marker) {
        boolean ret = false;
        Object mrk = mapsProfiles.get(marker);
        if (mrk != null && mrk instanceof Profile) {
            Profile pr = mapsProfiles.get(marker);
            if (pr == null) {
                ret = true;
            } else {
                // Same object as the last tap, compared by identity.
                if (pr == prevProfile) {
                    Bundle extras = new Bundle();
                    extras.putSerializable(Constant.Profile, prevProfile);
                    Intent intent = new Intent(MapsActivity.this, ExecuterInfoActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                } else {
                    prevProfile = pr;
                }
            }
        } else {
            OrderDTO ord = mapsOrders.get(marker);
            if (ord != null) {
                if (ord == prevOrder) {
                    // In mode 0 a twice-tapped order opens BidActivity. Otherwise
                    // ExecuterInfoActivity receives the order under the Constant.Profile key.
                    if (AccountHelper.getCurrentMode() == 0) {
                        Bundle extras = new Bundle();
                        extras.putSerializable(Constant.Order, prevOrder);
                        Intent intent = new Intent(MapsActivity.this, BidActivity.class);
                        intent.putExtras(extras);
                        startActivity(intent);
                    } else {
                        Bundle extras = new Bundle();
                        extras.putSerializable(Constant.Profile, prevOrder);
                        Intent intent = new Intent(MapsActivity.this, ExecuterInfoActivity.class);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                } else {
                    prevOrder = ord;
                }
            }
        }
        return ret;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_bid:
                Bundle extras = new Bundle();
                BidActivity.LatLang latLang = new BidActivity.LatLang();
                // Before any camera move locationNow is null, so the current camera target is used
                // and kept.
                if (locationNow == null)
                    locationNow = mGoogleMap.getCameraPosition().target;
                latLang.latitude = locationNow.latitude;
                latLang.longitude = locationNow.longitude;
                // BidActivity receives the location as its own serializable LatLang.
                extras.putSerializable(Constant.LatLang, latLang);
                Intent intent = new Intent(MapsActivity.this, BidActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
                break;
            case R.id.btn_confirm:
                double latitude, longitude;
                if (locationNow == null)
                    locationNow = mGoogleMap.getCameraPosition().target;
                latitude = locationNow.latitude;
                longitude = locationNow.longitude;
                // Coordinates are stored as decimal strings (55.75 becomes "55.75"), the same form
                // that createMark(OrderDTO) parses with Double.valueOf.
                confirmOrder.setLatitude(""+latitude);
                confirmOrder.setLongitude(""+longitude);
                if (isUpdate) updateOrder(confirmOrder);
                else createOrder(confirmOrder);
                break;

            case R.id.btn_exec:
                Intent intent2 = new Intent(MapsActivity.this, SearchActivity.class);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy.", "onDestroy");
        // The client exists only after one of the location permission paths has called
        // buildGoogleApiClient.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Draws one profile marker and records it in mapsProfiles. A profile without both coordinates,
     * or with OFFLINE status, gets no marker.
     */
    void createMark(Profile profile) {
        if (profile.getLatitude()!=null && profile.getLongitude()!=null) {
            double latitude = profile.getLatitude();
            double longitude = profile.getLongitude();
            LatLng position = new LatLng(latitude, longitude);
            if (profile.getStatus().getType() != StatusDTO.Type.OFFLINE) {
                Bitmap bitmap;
                List<Long> vehicles = profile.getVehicleType();
                // Icon id: vehicles [7] gives 7. An empty or null list, or service category 3,
                // keeps 40. MarkFactory builds the bitmap from the id and the status type.
                int id = 40;
                if (vehicles != null && vehicles.size() > 0 && profile.getServiceCategory() != 3) {
                    id = vehicles.get(0).intValue();
                }

                bitmap = MarkFactory.getMark(MapsActivity.this, id, profile.getStatus().getType());

                // Titles longer than 20 characters are cut: a 25-character description becomes its
                // first 20 characters plus "...", 23 characters in all.
                String desc = profile.getDescription();
                if (desc.length() > 20)
                    desc = desc.substring(0, 20) + "...";
                Marker myMarker = mGoogleMap.addMarker(
                        new MarkerOptions()
                                .position(position)
                                .title(desc)
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                mapsProfiles.put(myMarker, profile);
                // The listener is set again for each marker and the map keeps only the last one;
                // all of them behave the same. Returning false lets the map also run its default
                // handling, which shows the info window and moves the camera to the marker.
                mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (openNewAction(marker)) {

                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Draws one order marker and records it in mapsOrders. The coordinates are the order's strings
     * parsed with Double.valueOf, so a null or non-numeric value throws here.
     */
    void createMark(OrderDTO order, boolean isExecuter) {
        double latitude = Double.valueOf(order.getLatitude());
        double longitude = Double.valueOf(order.getLongitude());
        LatLng position = new LatLng(latitude, longitude);
        int id = 41;
        Bitmap bitmap;
        List<Long> vehicles = order.getVehicleType();
        if (vehicles != null && vehicles.size() > 0) {
            id = vehicles.get(0).intValue();
        }
        // Every order marker uses id 41 and the Black status, whatever its vehicles are.
        id = 41;
        bitmap = MarkFactory.getMark(MapsActivity.this, id, StatusDTO.Type.Black);
        String desc = order.getDescription();
        if (desc.length() > 20)
            desc = desc.substring(0, 20) + "...";
        Marker mark = mGoogleMap.addMarker(
                new MarkerOptions()
                        .position(position)
                        .title(desc)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        mapsOrders.put(mark, order);
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (openNewAction(marker)) {

                }

                return false;
            }
        });
    }

    /**
     * Jumps the camera without animation to loc at zoom 12. Nothing happens before the map is
     * ready.
     */
    void toCoor(LatLng loc) {
        if (mGoogleMap != null) mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 12.0f));
    }



    /**
     * Stores the map, wires its listeners, sets up location according to the API level and, for a
     * pending order that has coordinates, centres on it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Keeps locationNow equal to the camera centre for the bid and confirm buttons.
                locationNow = mGoogleMap.getCameraPosition().target;
            }
        });
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
               // Returning null here keeps the default window frame, which is then filled by
               // getInfoContents.
               return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
               View view = getLayoutInflater().inflate(R.layout.info_window_layout, null);
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setText(marker.getTitle());
                // A tap on the window calls openNewAction directly. Since the marker tap that
                // opened the window already recorded it, this counts as the second tap and opens
                // the details.
                mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        openNewAction(marker);
                    }
                });
                return view;
            }
        });
        mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Updates start only with a built client and a granted permission. Returning false
                // keeps the button's default move to the user's position.
                if (mGoogleApiClient != null && ContextCompat.checkSelfPermission(MapsActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, MapsActivity.this);
                }
                return false;
            }
        });
        // From API 23 the permission is asked for at run time. Below that it is granted at
        // install, so the client is built directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                mGoogleMap.setMyLocationEnabled(true);
            } else {
                checkLocationPermission();
            }
        } else {
            buildGoogleApiClient();
            mGoogleMap.setMyLocationEnabled(true);
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // When the network provider is off, a dialog that cannot be cancelled offers the
            // system location settings.
            if (!isNetworkEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Важное сообщение!")
                        .setMessage("Вы должны включить в настройках разрешение на определение местоположения!")
                        .setCancelable(false)
                        .setNegativeButton("Перейти в настройки",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        MapsActivity.activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // On older API levels, list polling and the single executer are also started from
            // here.
            if (listSE != null && timerExecutors == null) {
               updateExecuterMarks();
            }
            if (executer != null) {
                toMap(executer);
            }
        }
        // An order that already has a place opens the map there on every API level.
        if (confirmOrder != null && confirmOrder.getLatitude() != null) {
            LatLng loc = new LatLng(Double.valueOf(confirmOrder.getLatitude()), Double.valueOf(confirmOrder.getLongitude()));
            toCoor(loc);
        }
    }

    /**
     * connect() returns at once; onConnected or onConnectionFailed follows.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = new LocationRequest();
        // Only the priority is set; the request keeps its default interval.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Updates are not requested while an order or executer is shown, because
            // onLocationChanged moves the camera to the device and would pull it away from them.
            if (confirmOrder == null && executer == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("2123", "1");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("2123", "1");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps a single current-position marker: the previous one is removed before a magenta one
        // is added, and the camera follows at zoom 12.
        mLastLocation = location;
        if (mCurrLocationMarker != null) mCurrLocationMarker.remove();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title("Current Position");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        mCurrLocationMarker = mGoogleMap.addMarker(markerOptions);
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,12.0f));
    }

    /**
     * Request code used by both requestPermissions calls and matched in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains first and its OK
            // button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage("Нам необходимо разрешение на определение местоположения")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION : {
                // grantResults can be empty when the request is interrupted, hence the length
                // check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The client is built only once; a later grant keeps the existing one.
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        mGoogleMap.setMyLocationEnabled(true);
                    }

                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    enum TypeBTN {NONE, CONFIRM, ORIGIN};
    /**
     * Hides all four controls first, then shows the set for the type. CONFIRM shows the cross and
     * the confirm button, ORIGIN the cross, search and bid buttons, and NONE nothing. ORIGIN falls
     * through into default, which only breaks.
     */
    public void showBTN(TypeBTN type) {
        btn_confirm.setVisibility(View.GONE);
        btn_bid.setVisibility(View.GONE);
        btn_exec.setVisibility(View.GONE);
        img_cross.setVisibility(View.GONE);
        switch (type) {
            case CONFIRM:
                img_cross.setVisibility(View.VISIBLE);
                btn_confirm.setVisibility(View.VISIBLE);
                break;

            case NONE:

                break;

            case ORIGIN:
                img_cross.setVisibility(View.VISIBLE);
                btn_exec.setVisibility(View.VISIBLE);
                btn_bid.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    /**
     * Clears the static search state so the next map shows no earlier search, executer or filters.
     * onCreate calls it when replacing an instance without a Profile extra.
     */
    public static void resetSE() {
        listSE = null;
        executer = null;
        searchDTO = null;
        isFavorite = false;
        isPoput = false;
        isFree = false;
        isEmpty = false;
    }


    /**
     * Sends the edited order by id. On success it opens a fresh MapsActivity without extras, whose
     * onCreate finishes this instance and clears the search state.
     */
    private void updateOrder(OrderDTO order) {
        showPB(true);
        App.getAPISericeObject().updateOrder(order.getId()+"", order).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                showPB(false);
                // Further handling happens only when NetUtil.checkCode returns false; a null body
                // is shown as an error.
                if(!NetUtil.checkCode(MapsActivity.this, response)) {
                    if (response.body() == null) {
                        Toast.makeText(MapsActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MapsActivity.this, "Изменения сохранены!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MapsActivity.this, MapsActivity.class);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                showPB(false);
                Toast.makeText(MapsActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a new order and, on a non-null body, opens a fresh MapsActivity the same way as
     * updateOrder. Here the progress view is hidden only once NetUtil.checkCode returns false, or
     * on failure.
     */
    private void createOrder(final OrderDTO order) {
        showPB(true);
        App.getAPISericeObject().createOrder(order).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if(!NetUtil.checkCode(MapsActivity.this, response)){
                    showPB(false);
                    if (response.body() == null) {
                        Toast.makeText(MapsActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (order != null) {
                            Toast.makeText(MapsActivity.this, "Заявка добавлена!", Toast.LENGTH_SHORT).show();
                        }
                        Intent intent = new Intent(MapsActivity.this, MapsActivity.class);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                showPB(false);
                Toast.makeText(MapsActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles the profile poll reply: a body redraws the executer through toMap, and an empty body
     * leaves the map as it is. A failure restarts profile polling only when no timer exists.
     */
    class ProfileByPhoneResponse implements Callback<Profile> {

        @Override
        public void onResponse(Call<Profile> call, Response<Profile> response) {
            showPB(false);
            Profile profile = response.body();
            if (profile != null) toMap(profile);
        }

        @Override
        public void onFailure(Call<Profile> call, Throwable t) {
            showPB(false);
            if (timerExecutor == null)updateProfileMap();
        }
    }

    /**
     * Orders reply for executor mode, tied to the token of the setType call that sent it. Suppose
     * the screen resumed with token T, was then paused (token 0), and a reply carrying T arrives:
     * the map is neither cleared nor redrawn, and only the progress view is hidden.
     */
    class OrdersCallback implements Callback<List<OrderDTO>> {

        long hashMyCode = 0;
        /**
         * Passed on to createMark(OrderDTO, boolean) for each order.
         */
        boolean isExecuter = true;

        OrdersCallback(long hashMyCode, boolean isExecuter) {
            this.hashMyCode = hashMyCode;
            this.isExecuter = isExecuter;
        }

        @Override
        public void onResponse(Call<List<OrderDTO>> call, Response<List<OrderDTO>> response) {
            if (!AccountHelper.getToken().isEmpty()) {
                // The map is cleared only under the current token, so a stale reply leaves the
                // current markers in place.
                if (mGoogleMap != null && hashMyCode == hashCurrentToken) mGoogleMap.clear();
                showPB(false);
                if (!NetUtil.checkCode(MapsActivity.this, response) &&
                        hashMyCode == hashCurrentToken) {
                    if (response.body() == null) {
                        Toast.makeText(MapsActivity.this, "Возникла ошибка при загрузке заявок!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Both lookups are cleared with the map so they match the markers drawn
                        // next.
                        mapsProfiles.clear();
                        mapsOrders.clear();
                        for (OrderDTO order : response.body()) {
                            createMark(order, isExecuter);
                        }
                        // The first good reply under a token starts order polling. Later replies
                        // find timerOrders set, so only one order timer runs.
                        if (timerOrders == null) updateType(hashMyCode);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<List<OrderDTO>> call, Throwable t) {
            showPB(false);
            // A failure under the current token is shown, and polling retries it.
            if (hashMyCode == hashCurrentToken) {
                Toast.makeText(MapsActivity.this, "Возникла ошибка при загрузке заявок!", Toast.LENGTH_SHORT).show();
                if (timerOrders == null) updateType(hashMyCode);
            }
        }
    }


}
