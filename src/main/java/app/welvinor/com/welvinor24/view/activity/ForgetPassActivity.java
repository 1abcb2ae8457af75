/*
 * Lets a user reset a forgotten password by phone in two steps: the send-SMS button asks the
 * server for a code for the entered number, and the save button submits the number, code and new
 * password together. Both actions use the shared APIService from App and enqueue a Retrofit call.
 * Each call is wrapped in showPB so the form is disabled while the request is in flight. A
 * response counts as success only when its body's status name is "OK". A successful reset closes
 * the screen, and a successful SMS request disables the send button.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.APIService;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.util.HideKeyBoardUtil;
import app.welvinor.com.welvinor24.util.ViewUtil;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPassActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Masked phone input; getRawText is read rather than the displayed text, so the checks see the
     * entered characters without the mask's literal parts.
     */
    private MaskedEditText phone;
    private EditText et_sms;
    private EditText et_pass;
    private View btn_send_sms;
    private View btn_save;
    private View pb_load;
    private View root;

    /**
     * Passes false to ViewUtil.enableViews for root and shows pb_load while a request runs, and
     * reverses both when show is false. Every callback calls it with false first, so the form
     * becomes usable again on both success and failure.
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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forget_pass);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        phone = (MaskedEditText) findViewById(R.id.phone);
        et_sms = (EditText) findViewById(R.id.et_sms);
        et_pass = (EditText) findViewById(R.id.et_pass);
        btn_send_sms = findViewById(R.id.btn_send_sms);
        btn_save = findViewById(R.id.btn_save);
        pb_load = findViewById(R.id.pb_load);
        root = findViewById(R.id.root_dialog);

        btn_send_sms.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        // After the keyboard-hiding setup on the root, showPB(false) puts the form in its enabled
        // state with the spinner hidden.
        HideKeyBoardUtil.setupUI(findViewById(R.id.root_dialog), this);
        showPB(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; every item, including that one, is still
        // passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onClick(View v) {
        // The raw number is read once for both buttons, and each case adds the prefix itself, so
        // the field keeps only the unprefixed characters.
        APIService server = App.getAPISericeObject();
        String number = phone.getRawText();
        switch (v.getId()) {
            case R.id.btn_save:
                String sms = et_sms.getText().toString();
                String pass = et_pass.getText().toString();
                // Checks run in the order phone, code, password. The first failure shows a toast
                // and breaks out of the switch without sending anything. The phone must have
                // exactly ten raw characters.
                if (number.isEmpty() || number.length() != 10) {
                    Toast.makeText(this, "Вы должны ввести номер телефона!", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (sms.isEmpty()) {
                   Toast.makeText(this, "Вы должны ввести cмс!", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (pass.isEmpty()) {
                    Toast.makeText(this, "Вы должны ввести пароль!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // Ten raw characters become a twelve-character string with "+7" in front, which
                // goes into the SignupForm together with the new password and the code.
                number = "+7" + number;
                SignupForm signupForm = new SignupForm(number,pass,sms);
                showPB(true);
                server.resetPass(signupForm).enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        showPB(false);
                        // Status starts empty, so a null body falls to the error branch; only the
                        // exact enum name OK changes the password and closes the screen.
                        String status = "";
                        if (response.body()!=null) {
                            status = response.body().getStatus().name();
                        }
                        if (status.equals("OK")) {
                            Toast.makeText(ForgetPassActivity.this, "Пароль изменен", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(ForgetPassActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        showPB(false);
                        Toast.makeText(ForgetPassActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                    }
                });

                break;
            case R.id.btn_send_sms:
                // Unlike the save path, this only rejects an empty number or one that still
                // contains an underscore; there is no length check here.
                if (!number.isEmpty() && !number.contains("_")) {
                    showPB(true);
                    server.sendSms("+7" + number).enqueue(new Callback<JsonResponse>() {
                        @Override
                        public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                            showPB(false);
                            // After any server response, whatever its status, the phone field
                            // stops taking focus, so the number the code was sent to can no longer
                            // be typed over.
                            phone.setFocusable(false);
                            phone.setClickable(true);
                            String status = "";
                            if (response.body()!=null) {
                                status = response.body().getStatus().name();
                            }
                            if (status.equals("OK")) {
                                Toast.makeText(ForgetPassActivity.this, "СМС отправлена, время действия 15 минут", Toast.LENGTH_SHORT).show();
                                // The send button is disabled only on OK, so an error reply leaves
                                // it available for another try, and onFailure leaves the phone
                                // field editable.
                                btn_send_sms.setEnabled(false);
                            } else {
                                Toast.makeText(ForgetPassActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonResponse> call, Throwable t) {
                            showPB(false);
                            Toast.makeText(ForgetPassActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(this, "Введите номер телефона!", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }


}
