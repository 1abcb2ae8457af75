/*
 * Keeps the signed-in account in process-wide static state backed by Setting: the token and the
 * Profile are cached in static fields and reloaded from stored entries when the cache is empty.
 * The Profile is stored as a string built by Serialazer, and every read or write stamps it with
 * the current token. loadAccountByToken fills this state from the server, setCurrentMode changes
 * the role and pushes the profile back, statusSend reports online or offline status, and logout
 * clears the stored entries, notifications and location service. Network results reach callers
 * only through OnGetModeListner callbacks, which receive null on failure.
 */
package app.welvinor.com.welvinor24.util.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.Constant;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.AuthorizationResponse;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.services.AndroidLocationServices;
import app.welvinor.com.welvinor24.util.Serialazer;
import app.welvinor.com.welvinor24.util.Setting;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountHelper {

    /**
     * True only when the current token equals quickToken; NetUtil uses this to skip logout on 401
     * responses.
     */
    public static boolean isQuickToken() {
        return getToken().equals(quickToken);
    }

    /**
     * Receives the loaded or updated Profile, or null when the request fails or returns no body.
     */
    public interface OnGetModeListner {
        void onGetMode(Profile profile);
    }

    public static String quickToken = "Test";
    static Profile profile;
    /**
     * Indexed like getCurrentMode and setCurrentMode, with 0 for CUSTOMER and 1 for EXECUTOR, the
     * reverse of SignupForm.types.
     */
    static String[] typesMode = new String[]{
            "Заказчик",
            "Исполнитель"
    };


    static String token = "";
    static String ModeConst = "ModeConst";

    OnGetModeListner onGetModeListner;

    /**
     * Deserializes only while the cache is null; if nothing readable is stored, deserialize gives
     * null, so this returns null and tries again on the next call.
     */
    public static Profile getProfile() {
        if (profile == null) {
            String pr = Setting.getString(Constant.ProfileEntry);
            profile = Serialazer.deserialize(pr, Profile.class);
        }
        if (profile != null) {
            profile.setToken(getToken());
        }
        return profile;
    }

    public static void setProfile(Profile p) {
        if (p != null) {


            // The token is set before serializing so the stored copy carries it; passing null
            // clears both the stored entry and the cache.
            p.setToken(getToken());
            String pr = Serialazer.serialize(p);
            Setting.setString(Constant.ProfileEntry, pr);
        } else Setting.setString(Constant.ProfileEntry, "");
        profile = p;
    }

    public static AuthorizationResponse getAccountResponse() {
        AuthorizationResponse auth = new AuthorizationResponse();
        auth.setToken(getToken());
        return auth;
    }

    /**
     * A missing profile or role throws inside the try and is reported as false, so callers need no
     * null checks.
     */
    public static boolean isExecuter() {
        boolean execute = false;
        try {
            execute = getProfile().getRole().equals(SignupForm.Account.Type.EXECUTOR.name());

        } catch (Exception e) {

        }
        return execute;
    }


    /**
     * The token argument is used only for this request and is not saved; statusSend and later
     * calls read the token kept by setToken. isActived decides whether a failure shows a Toast.
     */
    public static void loadAccountByToken(final Context context, String token, final boolean isActived, final OnGetModeListner onGetModeListner) {
        AuthorizationResponse ar = new AuthorizationResponse();
        ar.setToken(token);
        App.getAPISericeObject().getCurrentAccount(ar).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                if (response.body() != null) {
                    Profile profile = response.body();
                    AccountHelper.setProfile(profile);
                    // The role is saved under ModeConst so getCurrentMode can answer later without
                    // the profile.
                    Setting.setString(ModeConst, profile.getRole());
                    // Runs after setProfile, because statusSend reads the profile through
                    // getProfile.
                    statusSend(true);
                    if (onGetModeListner != null)
                        onGetModeListner.onGetMode(profile);

                } else {
                    if (isActived) {
                        Toast.makeText(context, "Возникла ошибка при загрузке пользователя", Toast.LENGTH_SHORT).show();
                    }
                    if (onGetModeListner != null)
                        onGetModeListner.onGetMode(null);


                }
            }

            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                if (isActived) {
                    Toast.makeText(context, "Возникла ошибка при загрузке пользователя", Toast.LENGTH_SHORT).show();
                }
                if (onGetModeListner != null)
                    onGetModeListner.onGetMode(null);

            }
        });

    }




    /**
     * An empty or unknown stored role gives 0, the CUSTOMER index; a stored "EXECUTOR" gives 1.
     */
    public static int getCurrentMode() {
        String EXECUTOR = SignupForm.Account.Type.EXECUTOR.name();
        String CUSTOMER = SignupForm.Account.Type.CUSTOMER.name();
        String s = Setting.getString(ModeConst);
        if (s.isEmpty()) return 0;

        if (s.equals(CUSTOMER)) {
            return 0;
        } else if (s.equals(EXECUTOR)) {
            return 1;
        } else return 0;
    }

    /**
     * Writes to the static profile field directly, so a profile must already have been loaded by
     * getProfile or setProfile. States other than 0 and 1 change nothing locally but still send
     * the update.
     */
    public static void setCurrentMode(int state, final Activity activity, final OnGetModeListner onGetModeListner) {
        switch (state) {
            case 0: {

                profile.setRole(SignupForm.Account.Type.CUSTOMER.name());
                Setting.setString(ModeConst, SignupForm.Account.Type.CUSTOMER.name());
                break;
            }
            case 1: {
                profile.setRole(SignupForm.Account.Type.EXECUTOR.name());
                Setting.setString(ModeConst, SignupForm.Account.Type.EXECUTOR.name());
                break;
            }
        }

        App.getAPISericeObject().updateProfile(profile).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // When checkCode has already handled the response (a 401 that logged out, or a
                // null activity), the listener is not called at all.
                if (!NetUtil.checkCode(activity, response)){
                    if (response.body() == null) {
                        if (onGetModeListner != null) {
                            onGetModeListner.onGetMode(null);
                        }
                    } else {
                        if (onGetModeListner != null) {
                            onGetModeListner.onGetMode(profile);
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                if (onGetModeListner != null) {
                    onGetModeListner.onGetMode(null);
                }
            }
        });


    }

    public static String[] getModeStrings() {
        return typesMode;
    }

    public static void logout(Context context) {
        boolean isQuicked = false;
        if (isQuickToken()) {
            isQuicked = true;
        }
        // Sent before the saved profile is cleared, since statusSend reads it.
        if (!isQuicked)
            statusSend(false);
        Setting.setString(Constant.Token, "");
        Setting.setString(Constant.ProfileEntry, "");
        Setting.setString(ModeConst, "");
        setProfile(null);
        NotificationHelper.close(context);
        context.stopService(new Intent(context,  AndroidLocationServices.class));
        setToken("");
    }

    public static void setToken(String token) {
        AccountHelper.token = token;
        Setting.setString(Constant.Token, token);

    }

    /**
     * Reloads from Setting only while the cached token is empty, so after logout it reads the
     * cleared stored value again on each call.
     */
    public static String getToken() {
        if (token.isEmpty()) {
            token = Setting.getString(Constant.Token);
        }
        return token;
    }

    /**
     * Entering only moves an OFFLINE status to FREE, and otherwise returns without a request;
     * leaving always sends OFFLINE. Only a successful enter is written back into the saved
     * profile.
     */
    static void statusSend(final boolean isEnter) {

        final StatusDTO status = getProfile().getStatus();
        status.setToken(getToken());
        if (isEnter) {
            if (status.getType() == StatusDTO.Type.OFFLINE) {
                status.setType(StatusDTO.Type.FREE);
            } else return;
        } else {
            status.setType(StatusDTO.Type.OFFLINE);
        }
        App.getAPISericeObject().sendStatus(status).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                JsonResponse jsonResponse = response.body();
                if (jsonResponse != null && isEnter) {
                    profile.setStatus(status);
                    setProfile(profile);
                }
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {

            }
        });

    }
}
