/*
 * Runs the login screen. It sends the phone and password to the authorization API, stores the
 * returned token, then loads the profile and the last price before it opens the map screen. On
 * start it first tries a saved token, with the form hidden behind a loading panel while the
 * profile loads. Each failure path turns off the progress state (which also re-enables the views)
 * and shows the form again. When a token gives no profile, the code logs in once more with the
 * remembered phone and password, and the actived flag limits this to a single retry.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.Constant;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.model.AuthorizationRequest;
import app.welvinor.com.welvinor24.net.model.AuthorizationResponse;
import app.welvinor.com.welvinor24.net.model.Price;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.util.HideKeyBoardUtil;
import app.welvinor.com.welvinor24.util.Setting;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnterActivity extends Activity implements View.OnClickListener {
    private View root;
    private MaskedEditText et_phone;
    private EditText et_password;
    private View pb_load;
    private LinearLayout linear_content;
    private LinearLayout linear_load;
    Activity activity;
    /**
     * Set to true just before the single re-login retry in getProfile, and also passed to
     * AccountHelper.loadAccountByToken.
     */
    boolean actived = false;
    /** The password of the last login attempt, kept in memory only for the one retry below. */
    private String password = "";


    /**
     * True shows the form and hides the loading panel, and false does the reverse, so after any
     * call exactly one of the two is visible.
     */
    void setVisibleContext(boolean flag) {
        if (flag) {
            linear_content.setVisibility(View.VISIBLE);
            linear_load.setVisibility(View.GONE);
        } else {
            linear_content.setVisibility(View.GONE);
            linear_load.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter);
        if (getIntent().getBooleanExtra("EXIT", false))
            this.finish();
        View btn_forget_pass = findViewById(R.id.btn_forget_pass);
        Button btn_enter_without_reg = findViewById(R.id.btn_enter_without_reg);
        View btn_enter = findViewById(R.id.btn_enter);
        View btn_register = findViewById(R.id.btn_register);
        pb_load = findViewById(R.id.pb_load);
        root = findViewById(R.id.root);
        et_phone = findViewById(R.id.phone_input);
        et_password = findViewById(R.id.et_password);
        linear_content = findViewById(R.id.linear_content);
        linear_load = findViewById(R.id.linear_load);
        btn_forget_pass.setOnClickListener(this);
        btn_enter_without_reg.setOnClickListener(this);
        btn_enter.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        HideKeyBoardUtil.setupUI(findViewById(R.id.root), this);
        showPB(false);
        setVisibleContext(true);
        loging();
        // With the EXIT extra, finishAffinity closes this task's activities and starts a fresh
        // EnterActivity without the extra, so the stack starts again at login.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finishAffinity();
            Intent intent = new Intent(EnterActivity.this, EnterActivity.class);
            startActivity(intent);
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // On screens with a density below 1.5, the skip-login button text is made larger and
            // bold.
            if (metrics.density < 1.5) {
                btn_enter_without_reg.setTextSize(16);
                btn_enter_without_reg.setTypeface(null, Typeface.BOLD);
            }
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    private void loging() {
        String token = AccountHelper.getToken();
        // An empty token means there is no saved login. The quick token comes from the skip-login
        // button and is not auto-logged in here. A saved real token hides the form and loads its
        // profile.
        if (!token.isEmpty() && !token.equals(AccountHelper.quickToken)) {
            setVisibleContext(false);

            getProfile(token);
        }
    }

    /**
     * True disables every view under root and shows the spinner, so the buttons cannot start a
     * second request while one is pending.
     */
    void showPB(boolean flag) {
        if (flag) {
            ViewUtil.enableViews(root, false);
            pb_load.setVisibility(View.VISIBLE);

        } else {
            ViewUtil.enableViews(root, true);
            pb_load.setVisibility(View.GONE);
        }

    }

    private void test() {

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_forget_pass:
                intent = new Intent(this, ForgetPassActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_enter:
                // getRawText gives the unmasked input, and the "+7" prefix makes a full ten-digit
                // number twelve characters long. For example, 9161234567 becomes +79161234567 and
                // passes, while a shorter input shows the phone toast.
                String phone = et_phone.getRawText();
                phone = "+7" + phone;

                String pass = et_password.getText().toString();
                if (phone.length() != 12) {
                    Toast.makeText(this, "Вы должны ввести номер телефона!", Toast.LENGTH_SHORT).show();
                } else {
                    if (pass.isEmpty()) {
                        Toast.makeText(this, "Вы должны ввести пароль!", Toast.LENGTH_SHORT).show();
                    } else
                        login(phone, pass);
                }
                break;
            case R.id.btn_register:
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            // Saves the quick token so that later starts skip auto-login, then opens the map
            // without finishing this screen.
            case R.id.btn_enter_without_reg:

                AccountHelper.setToken(AccountHelper.quickToken);
                intent = new Intent(this, MapsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * The phone is saved to Setting and the password to a field, so the retry in getProfile can
     * log in again without the form.
     */
    void login(String phone, String pass) {
        showPB(true);
        Setting.setString(Constant.Phone, phone);
        password = pass;
        AuthorizationRequest req = new AuthorizationRequest();
        req.setPhoneNumber(phone);
        req.setPassword(pass);
        App.getAPISericeObject().login(req).enqueue(new Callback<AuthorizationResponse>() {
            @Override
            public void onResponse(Call<AuthorizationResponse> call, Response<AuthorizationResponse> response) {
                // Retrofit gives a null body for non-success responses, and this case is reported
                // as a wrong login or password.
                if (response.body() == null) {
                    Toast.makeText(EnterActivity.this, "Неверный логин или пароль", Toast.LENGTH_SHORT).show();
                    showPB(false);
                    setVisibleContext(true);
                } else {
                    String token = response.body().getToken();
                    // A reply that has a body but no token gets the generic error instead.
                    if (token == null) {
                        showErr();
                    } else {
                        // The token is saved before the profile fetch, so later starts can log in
                        // automatically even if that fetch fails.
                        AccountHelper.setToken(token);
                        getProfile(token);
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthorizationResponse> call, Throwable t) {
                setVisibleContext(true);
                Toast.makeText(EnterActivity.this, "Возникла ошибка (интернет-соединение потеряно)", Toast.LENGTH_SHORT).show();
                showPB(false);
            }
        });
    }

    /**
     * AccountHelper loads the profile first. The last price is then fetched before anything is
     * decided, so the price is stored whatever the profile outcome.
     */
    void getProfile(String token) {
        AccountHelper.loadAccountByToken(this, token, actived,
                new AccountHelper.OnGetModeListner() {
                    @Override
                    public void onGetMode(final Profile profile) {
                        test();
                        App.getAPISericeObject().getLastPrice().enqueue(new Callback<Price>() {
                            @Override
                            public void onResponse(Call<Price> call, Response<Price> response) {
                                if (response.body() != null) {
                                    // The price is saved under "price" only when the reply has
                                    // one; otherwise the stored value stays as it was.
                                    Setting.setLong("price", response.body().getValue());
                                }
                                if (profile == null) {
                                    // Take a stored token at start-up: the password is still
                                    // empty, so the form is shown. After a login, a null profile
                                    // with actived false sets actived and logs in again, and a
                                    // second null profile then finds actived true and shows the
                                    // form.
                                    if (actived || password.isEmpty()) {
                                        showPB(false);
                                        setVisibleContext(true);
                                    } else {
                                        actived = true;
                                        String phone = Setting.getString(Constant.Phone);
                                        login(phone, password);
                                    }
                                } else {
                                    // Only the CUSTOMER and EXECUTOR roles open the map. This
                                    // screen is then finished so that Back does not return to it,
                                    // and any other role gets the error toast.
                                    if (profile.getRole().equals(SignupForm.Account.Type.CUSTOMER.name()) || profile.getRole().equals(SignupForm.Account.Type.EXECUTOR.name())) {
                                        Intent intent = new Intent(EnterActivity.this, MapsActivity.class);
                                        startActivity(intent);
                                        showPB(false);
                                        finish();
                                    } else {
                                        showErr();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Price> call, Throwable t) {
                                // The price is optional: go on as with a reply without one.
                                onResponse(call, Response.<Price>success(null));
                            }
                        });


                    }
                });


    }

    /**
     * Turns off the progress state, shows the form again and reports a generic login error.
     */
    void showErr() {
        showPB(false);
        setVisibleContext(true);
        Toast.makeText(EnterActivity.this, "Возникла ошибка при логировании", Toast.LENGTH_SHORT).show();
    }


}
