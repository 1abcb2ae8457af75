/*
 * Checks a Retrofit response for an expired session: when the token is not the quick token, a 401
 * logs the account out and restarts at EnterActivity.
 */
package app.welvinor.com.welvinor24.util.helper;

import android.content.Context;
import android.content.Intent;

import app.welvinor.com.welvinor24.view.activity.EnterActivity;

import retrofit2.Response;

public class NetUtil {




    /**
     * True means the caller should stop handling the response, because an argument was null or a
     * 401 was handled here; false leaves handling to the caller.
     */
    public static boolean checkCode(Context context, Response response){
        if (context == null || response == null) return true;
        if (!AccountHelper.isQuickToken()){
            if (response.code() == 401 ){
                Intent i = new Intent(context, EnterActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                i.putExtra("EXIT",true);
                AccountHelper.logout(context);



                context.startActivity(i);

                return true;
            }
        }
        return false;
    }
}
