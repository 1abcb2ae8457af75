/*
 * Registers a user by phone number in two steps: the send-SMS button requests a code for the
 * number, then the register button posts the number, the code, the password and the account type
 * chosen in the spinner. Both requests go through the APIService from App and run asynchronously
 * through Retrofit's enqueue. While a request is pending, showPB locks the layout and shows a
 * progress view. The register button's enabled state follows the terms checkbox, and the terms
 * text is read from an asset and shown in a dialog. Numbers are entered as 10 raw characters and
 * sent with a +7 prefix.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.APIService;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.util.HideKeyBoardUtil;
import app.welvinor.com.welvinor24.util.ViewUtil;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for both the register and send-SMS buttons, which onClick tells
 * apart by view id.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private MaskedEditText phone;
    private EditText et_sms, et_pass;
    private View btn_send_sms, btn_register, root, pb_load;
    private View txt_condition;
    private Spinner spinnerAccount;
    /**
     * Index of the selected account type, kept in step with the spinner and mapped back by
     * SignupForm.getTypeByPos; 0 matches the adapter's first item.
     */
    int posType = 0;
    // set once the SMS request has been sent; keeps the send button disabled afterwards
    boolean actived = false;
    private CheckBox cb_check;

    /**
     * Called from the checkbox listener; showPB(false) applies the same rule again after each
     * request.
     */
    void setCheck(boolean check) {
        btn_register.setEnabled(check);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        pb_load = findViewById(R.id.pb_load);
        root = findViewById(R.id.root);
        cb_check = (CheckBox)findViewById(R.id.cb_check) ;
        txt_condition = findViewById(R.id.txt_condition) ;

        btn_register = findViewById(R.id.btn_register);
        btn_send_sms = findViewById(R.id.btn_send_sms2);
        phone = (MaskedEditText) findViewById(R.id.phone);

        et_sms = (EditText) findViewById(R.id.et_sms);
        et_pass = (EditText) findViewById(R.id.et_pass);

        spinnerAccount = (Spinner) findViewById(R.id.spinnerAccount);
        // Starts disabled because the terms checkbox has not been checked yet.
        btn_register.setEnabled(false);


        btn_register.setOnClickListener(this);
        btn_send_sms.setOnClickListener(this);

        // The spinner shows these strings, so a position in it is the index that getTypeByPos
        // later turns into a type.
        String[] types = SignupForm.getTypes();

        ArrayAdapter<?> adapterCategory = new ArrayAdapter<>(this, R.layout.spinner_layout, types);
        spinnerAccount.setAdapter(adapterCategory);
        spinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                posType = position;

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Hides the progress view and applies the button rules of showPB on start.
        showPB(false);
        HideKeyBoardUtil.setupUI(findViewById(R.id.root), this);


        cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               setCheck(isChecked);
            }

        });



        txt_condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read again on each tap, so the dialog shows whatever the asset holds, or an
                // empty message if reading failed.
                String txt = readAsset();
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("Пользовательское соглашение")
                        .setMessage(txt)
                        .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        });



    }





     /**
      * Reads user_condition.txt from the assets as UTF-8 and returns its lines, each ending with a
      * newline. An IOException while opening or reading is swallowed, so the caller gets the text
      * read so far, possibly empty. The reader is closed in finally whenever it was opened.
      */
     String readAsset() {
        BufferedReader in = null;

        StringBuilder buf = new StringBuilder();
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open("user_condition.txt"), "UTF-8"));
            String mLine;
            while ((mLine = in.readLine()) != null) {
                buf.append(mLine + "\n");
            }

        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return buf.toString();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen; super is still called for every item.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        final APIService server = App.getAPISericeObject();
        // Text of the masked field without mask characters, read once for either button.
        final String mPhone = phone.getRawText();


        switch (v.getId()) {
            case R.id.btn_register:
                String number = mPhone;
                String sms = et_sms.getText().toString();
                String pass = et_pass.getText().toString();
                SignupForm.Account.Type ty = SignupForm.getTypeByPos(posType);
                // Checks run in the order phone, code, password, and only the first one that fails
                // shows a toast.
                if (number.isEmpty() || number.length() != 10) {
                    Toast.makeText(this, "Введите номер телефона!", Toast.LENGTH_SHORT).show();
                } else {
                    if (sms.isEmpty()) {
                        Toast.makeText(this, "Вы должны ввести cмс!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (pass.isEmpty()) {
                            Toast.makeText(this, "Вы должны ввести пароль!", Toast.LENGTH_SHORT).show();
                        } else {
                            // For example, raw 1234567890 is sent as +71234567890.
                            number = "+7" + number;
                            SignupForm signupForm = new SignupForm(number, pass, sms, ty);
                            showPB(true);
                            server.singup(signupForm).enqueue(new Callback<JsonResponse>() {
                                @Override
                                public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                                    showPB(false);
                                    // A null body leaves st empty, which leads to the error toast
                                    // like any status other than OK.
                                    String st = "";
                                    if (response.body() != null)
                                        st = response.body().getStatus().name();

                                    if (st.equals("OK")) {
                                        Toast.makeText(RegisterActivity.this, "Регистрация успешна", Toast.LENGTH_SHORT).show();
                                        // On success the screen closes; on any other status the
                                        // form stays filled for another try.
                                        finish();
                                    } else {
                                        Toast.makeText(RegisterActivity.this, "Ошибка регистрация", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonResponse> call, Throwable t) {
                                    showPB(false);
                                    Toast.makeText(RegisterActivity.this, "Ошибка авторизации", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                }
                break;


            case R.id.btn_send_sms2:
                // A full number is 10 raw characters, as register checks.
                if (mPhone.length() != 10) {
                    Toast.makeText(this, "Вы должны ввести номер телефона!", Toast.LENGTH_SHORT).show();
                } else {
                    // Only the first valid tap sends a request; actived is not cleared anywhere
                    // here, so a failed send still leaves the button disabled for this activity
                    // instance.
                    if (!actived) {
                        actived = true;
                        btn_send_sms.setEnabled(false);
                        // Stops further typing into the number once the code has been requested.
                        phone.setFocusable(false);
                        phone.setClickable(true);
                        Toast.makeText(this, "Идет отправка СМС, пожалуйста, подождите!", Toast.LENGTH_SHORT).show();
                        showPB(true);
                        server.sendSms("+7"+mPhone).enqueue(new Callback<JsonResponse>() {
                            @Override
                            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                                showPB(false);
                                String st = "";
                                if (response.body() != null)
                                    st = response.body().getStatus().name();

                                if (st.equals("OK")) {
                                    Toast.makeText(RegisterActivity.this, "СМС отправлена, срок доставки до 2-х минут", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(RegisterActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonResponse> call, Throwable t) {
                                showPB(false);
                                Toast.makeText(RegisterActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }

                break;
        }
    }

    /**
     * With true, it disables the views under root and shows pb_load. With false, it re-enables
     * them, then reapplies the send and register button rules after the blanket call on root.
     */
    void showPB(boolean k) {
        if (k) {
            ViewUtil.enableViews(root, false);
            pb_load.setVisibility(View.VISIBLE);
        } else {
            ViewUtil.enableViews(root, true);
            pb_load.setVisibility(View.GONE);
            if(actived) btn_send_sms.setEnabled(false);
            btn_register.setEnabled( cb_check.isChecked());
        }
    }

}
