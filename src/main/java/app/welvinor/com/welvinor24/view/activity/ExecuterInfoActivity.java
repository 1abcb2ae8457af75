/*
 * Shows the details of a profile or order received as a serialized intent extra, and lets the user
 * call it, open it on a map, or add or remove it as a favorite. onCreate binds the views,
 * rearranges them for quick-token sessions, asks for the call permission, and reads the profile
 * and the favorite flag from the intent. It then calls update, which waits for categories through
 * loadCat before filling the text fields. onClick dispatches on the button id. The two favorite
 * requests run asynchronously through Retrofit, and showPB locks the root views while they are in
 * flight.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.Constant;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.IProfileInfo;
import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.util.HideKeyBoardUtil;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExecuterInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Label views filled by update; the size, volume and weight labels get a Russian prefix, and
     * the rest receive raw values from the profile.
     */
    private TextView txt_name, txt_service_type, txt_vehicle, txt_vehicle2, txt_pay, txt_desc
            , txt_lenght, txt_width, txt_height, txt_amount, txt_weight, txt_type_load, txt_passegirs, txt_max_weight, txt_popout;
    private LinearLayout linear_extra, linear_extra2, linear_load, linear_content, linear_padding, linear_ser_courier, linear_ser_trucking, linear_popout;
    private Button btn_map, btn_call, btn_favorite, btn_remove;
    private View pb_load, root;
    /**
     * The same array is used for the startup request and for the check before dialing, so both
     * always ask about CALL_PHONE only.
     */
    String[] PERMISSIONS = {Manifest.permission.CALL_PHONE};
    /**
     * Set only in onCreate from the intent extra; update and every onClick branch read it, so they
     * rely on onCreate having found the extra.
     */
    private IProfileInfo profile;
    private List<Service> services;
    /**
     * True only when the intent carries the FromFavorite flag set to true; it swaps the favorite
     * button for the remove button at the end of onCreate.
     */
    private boolean isFavorite = false;

    /**
     * Toggles the progress view and, at the same moment, the enabled state of every view under
     * root, so buttons cannot be pressed twice while a request is pending.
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
    public void onClick(View v) {
        // The number is read before the switch for all four buttons, even though only the call
        // branch uses it.
        final String contact_number = profile.getPhoneNumber();
        switch (v.getId()) {
            case R.id.btn_remove: {
                showPB(true);
                // The profile id is sent as a string together with the stored account response.
                // The body is examined only when NetUtil.checkCode returns false, and a non-null
                // body closes the screen, which returns the user to the previous list.
                App.getAPISericeObject().removeFavorite(profile.getId() + "", AccountHelper.getAccountResponse()).enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonResponse> call, @NonNull Response<JsonResponse> response) {
                        showPB(false);

                        if (!NetUtil.checkCode(ExecuterInfoActivity.this, response)) {

                            JsonResponse resp = response.body();
                            if (resp == null) {
                                Toast.makeText(ExecuterInfoActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ExecuterInfoActivity.this, "Исполнитель удален из избранного ", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonResponse> call, @NonNull Throwable t) {
                        showPB(false);
                        Toast.makeText(ExecuterInfoActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
            case R.id.btn_call: {
                // When the permission is missing, nothing happens on the click; the permission was
                // requested in onCreate.
                if (hasPermissions(this, PERMISSIONS)) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The tel: URI is built from the raw phone number, with no formatting applied.
                    callIntent.setData(Uri.parse("tel:" + contact_number));
                    try {
                        // Tries the classic dialer package first; if startActivity throws, the
                        // same intent is retried against the telecom package, and if that throws
                        // too, an error is shown. Without CALL_PHONE granted, the click does
                        // nothing.
                        callIntent.setPackage("com.android.phone");
                        startActivity(callIntent);
                    } catch (Exception ex) {
                        callIntent.setPackage("com.android.server.telecom");
                        try {
                            startActivity(callIntent);
                        } catch (Exception e) {
                            Toast.makeText(this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            break;
            case R.id.btn_map: {
                // This branch casts to Profile, so it expects a Profile rather than an OrderDTO to
                // be behind the interface.
                Profile pr = (Profile) profile;
                // The map opens only if the status type is anything but OFFLINE and the role is
                // not the literal "CUSTOMER"; a null role also passes Objects.equals as not equal.
                if (!pr.getStatus().getType().equals(StatusDTO.Type.OFFLINE) && !Objects.equals(pr.getRole(), "CUSTOMER")) {
                    Bundle b = new Bundle();
                    // MapsActivity gets the whole profile, serialized under the same
                    // Constant.Profile key this activity reads.
                    b.putSerializable(Constant.Profile, profile);
                    Intent intent = new Intent(this, MapsActivity.class);
                    intent.putExtras(b);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Пользователь не в сети", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.btn_favorite: {
                showPB(true);
                // Mirrors the remove branch, but on success it only shows a toast: the favorite
                // and remove buttons are not swapped and the screen stays open.
                App.getAPISericeObject().addFavorite(profile.getId() + "", AccountHelper.getAccountResponse()).enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonResponse> call, @NonNull Response<JsonResponse> response) {
                        showPB(false);

                        if (!NetUtil.checkCode(ExecuterInfoActivity.this, response)) {

                            JsonResponse resp = response.body();
                            if (resp == null) {
                                Toast.makeText(ExecuterInfoActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ExecuterInfoActivity.this, "Исполнитель добавлен в избранное ", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonResponse> call, @NonNull Throwable t) {
                        showPB(false);
                        Toast.makeText(ExecuterInfoActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;

            default:
                break;

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_executer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both flags make the toolbar show an up arrow, which onOptionsItemSelected turns into
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        root = findViewById(R.id.root);
        pb_load = findViewById(R.id.pb_load);

        txt_name = findViewById(R.id.txt_name);
        txt_service_type = findViewById(R.id.txt_service_type);
        txt_vehicle = findViewById(R.id.txt_vehicle);
        txt_vehicle2 = findViewById(R.id.txt_vehicle2);

        txt_pay = findViewById(R.id.txt_pay);
        txt_desc = findViewById(R.id.txt_desc);
        linear_popout = findViewById(R.id.linear_popout);

        txt_lenght = findViewById(R.id.txt_lenght);
        txt_width = findViewById(R.id.txt_width);
        txt_height = findViewById(R.id.txt_height);
        txt_amount = findViewById(R.id.txt_amount);
        txt_weight = findViewById(R.id.txt_weight);
        txt_type_load = findViewById(R.id.txt_type_load);
        txt_passegirs = findViewById(R.id.txt_passegirs);
        txt_max_weight = findViewById(R.id.txt_max_weight);
        txt_popout = findViewById(R.id.txt_popout);

        linear_load = findViewById(R.id.linear_load);
        linear_content = findViewById(R.id.linear_content);
        linear_padding = findViewById(R.id.linear_padding);
        linear_extra2 = findViewById(R.id.linear_extra2);
        linear_extra = findViewById(R.id.linear_extra);
        linear_ser_trucking = findViewById(R.id.linear_ser_trucking);
        linear_ser_courier = findViewById(R.id.linear_ser_courier);

        btn_call = findViewById(R.id.btn_call);
        btn_remove = findViewById(R.id.btn_remove);
        btn_map = findViewById(R.id.btn_map);
        btn_favorite = findViewById(R.id.btn_favorite);

        btn_call.setOnClickListener(this);
        btn_map.setOnClickListener(this);
        btn_favorite.setOnClickListener(this);
        btn_remove.setOnClickListener(this);

        // Quick-token sessions can't add favorites; the call button moves into the extra block
        if (AccountHelper.isQuickToken()) {
            btn_favorite.setVisibility(View.GONE);
            // The call button is detached from its default container and appended to
            // linear_extra2, so hiding linear_extra2 later also hides the button.
            LinearLayout layout = findViewById(R.id.call_button);
            layout.removeView(btn_call);
            // For an OrderDTO in a quick-token session, hideExtraFields hides linear_extra2, so
            // the call button is no longer visible.
            layout = findViewById(R.id.linear_extra2);
            layout.addView(btn_call);
        }

        // The request code is not checked anywhere in the code shown, so the result of the
        // permission dialog is not handled here.
        int PERMISSION_ALL = 1;
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android N and later, when notification policy access is not granted, the system
            // settings screen for it is opened right after the permission request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }

        }

        // The loading panel stays visible until update finds the services loaded; if there is no
        // profile extra, it is never replaced.
        setVisibleContext(false);

        Intent intent = getIntent();

        if (intent.hasExtra(Constant.Profile)) {

            profile = (IProfileInfo) intent.getSerializableExtra(Constant.Profile);

            if (profile instanceof OrderDTO) {
                // For orders, the title becomes the order label plus the id. A fixed bottom
                // padding of 160 pixels is added, and the extra blocks are hidden.
                getSupportActionBar().setTitle("Заявка " + profile.getId());
                linear_padding.setPadding(0, 0, 0, 160);
                hideExtraFields();
            } else {
                // For non-order profiles, the phone number is shown in the button before update
                // runs; update sets the same text again.
                btn_call.setText("Позвонить:\n" + profile.getPhoneNumber());
            }
        }

        if (intent.hasExtra(Constant.FromFavorite)) {
            isFavorite = intent.getBooleanExtra(Constant.FromFavorite, false);
        }

        // With no profile extra, update is skipped and the screen stays on the loading panel.
        if (profile != null) {
            update();
        }

        HideKeyBoardUtil.setupUI(findViewById(R.id.root), this);

        if (isFavorite) {
            btn_remove.setVisibility(View.VISIBLE);
            btn_favorite.setVisibility(View.GONE);
        }
        // Re-enables the root views; the favorite calls are the only code that turns the progress
        // view on afterwards.
        showPB(false);
    }

    /**
     * Only hides the two extra blocks and resets the call label; update later overwrites that
     * label with the number.
     */
    private void hideExtraFields() {
        linear_extra.setVisibility(View.GONE);
        linear_extra2.setVisibility(View.GONE);
        btn_call.setText("Позвонить");
    }

    /**
     * Returns true without checking below Android M, where permissions are granted at install
     * time, and also when context or permissions is null. Otherwise it returns false at the first
     * permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The content and the loading panel are always shown in opposite states.
     */
    void setVisibleContext(boolean visible) {
        if (visible) {
            linear_content.setVisibility(View.VISIBLE);
            linear_load.setVisibility(View.GONE);
        } else {
            linear_content.setVisibility(View.GONE);
            linear_load.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first call usually comes from onCreate. When services are null, loadCat is asked to load
     * them and call update again, so filling happens only once getServices returns non-null; if it
     * stays null, the request repeats on every callback.
     */
    private void update() {

        // Categories are loaded lazily; retry once they arrive
        if (profile.getServices() == null) {
            profile.loadCat(this, new IProfileInfo.OnCatLoad() {
                @Override
                public void onCatLoad() {
                    ExecuterInfoActivity.this.update();
                }
            });
        } else {
            setVisibleContext(true);

            String name = profile.getName();
            String load_type = profile.getInstLoadTypes();
            String service_type = profile.getInstServiceType();
            String vehicle_type = profile.getInstVehicle();
            String pay_type = profile.getInstPays();
            String desc = profile.getDescription();

            String lenght = String.valueOf(profile.getLength());
            String width = String.valueOf(profile.getWidth());
            String height = String.valueOf(profile.getHeight());
            String amaunt = String.valueOf(profile.getVolume());
            String weight = String.valueOf(profile.getWeight());
            String passagirs = String.valueOf(profile.getNumberOfPassenger());
            String max_weight = String.valueOf(profile.getMaxWeightCourier());
            // Unboxed with intValue, so the service category must be non-null here; 1 shows the
            // trucking block, 2 the courier block, and any other value shows neither.
            int cat = profile.getServiceCategory().intValue();

            String popout = "";

            // The popout text is built only when a region exists. For example, region "A" with
            // city "B" on an order gives "A\nB\n". A Profile also appends its free weight and free
            // volume lines when they are non-null.
            if(profile.getRegion()!=null) {
                if (profile.getRegion() != null)
                    popout += profile.getRegion().getName() + "\n";

                if (profile.getCity() != null)
                    popout += profile.getCity().getName() + "\n";
                if (profile instanceof Profile) {
                    if (profile.getFreeWeight() != null)
                        popout += "Свободный вес: " + profile.getFreeWeight() + "\n";
                    if (profile.getFreeVolume() != null)
                        popout += "Свободный объем: " + profile.getFreeVolume();
                }
            }
            // Non-Profile objects, such as orders, count as associated; a Profile counts only when
            // its status type is ASSOCIATED.
            boolean isAssociated = true;
            if(profile instanceof Profile)
                if( ((Profile)profile).getStatus().getType()!= StatusDTO.Type.ASSOCIATED)
                    isAssociated = false;

            // The popout block is hidden when no text was built or the profile is not associated;
            // otherwise it shows the built text.
            if(popout.isEmpty() || !isAssociated)
                linear_popout.setVisibility(View.GONE);
            else
                txt_popout.setText(popout);


            // Both service blocks are hidden first, so the switch below leaves at most one of them
            // visible.
            linear_ser_courier.setVisibility(View.GONE);
            linear_ser_trucking.setVisibility(View.GONE);

            switch (cat) {
                case 1:
                    linear_ser_trucking.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    linear_ser_courier.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;

            }

            // Overwrites the plain "Позвонить" label that hideExtraFields set for an OrderDTO.
            btn_call.setText("Позвонить:\n" + profile.getPhoneNumber());

            lenght = lenght.isEmpty() ? "-" : lenght;
            width = width.isEmpty() ? "-" : width;
            height = height.isEmpty() ? "-" : height;
            amaunt = amaunt.isEmpty() ? "-" : amaunt;
            weight = weight.isEmpty() ? "-" : weight;


            // The five size and load labels get their Russian captions here, while passengers and
            // maximum courier weight are shown as bare values.
            txt_lenght.setText("Длина: " + lenght);
            txt_width.setText("Ширина: " + width);
            txt_height.setText("Высота: " + height);
            txt_amount.setText("Объем: " + amaunt);
            txt_weight.setText("Грузоподъемность: " + weight);

            txt_type_load.setText(load_type);
            txt_passegirs.setText(passagirs);
            txt_desc.setText(desc);
            txt_max_weight.setText(max_weight);
            txt_name.setText(name);
            txt_service_type.setText(service_type);
            txt_vehicle.setText(vehicle_type);
            // The vehicle text is written to both vehicle labels, one in each service block, so it
            // shows whichever block is visible.
            txt_vehicle2.setText(vehicle_type);
            txt_pay.setText(pay_type);
            txt_type_load.setText(load_type);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is handled; all other items go straight to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
