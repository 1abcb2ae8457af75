/*
 * Shows one ongoing notification with a custom layout that opens EnterActivity when tapped, and
 * removes it again. id_notification is shared state: notification builds a new one only while it
 * is 0, startNotification sets it to the posted id, and close cancels all and resets it to 0. A
 * second notification call therefore does nothing until close runs.
 */
package app.welvinor.com.welvinor24.util.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.view.activity.EnterActivity;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;

public class NotificationHelper {


    /**
     * Zero means this helper has no notification showing.
     */
    static int  id_notification =0;


    public static void close(Context context){
        NotificationManager mNotificationManager  =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancelAll();
        id_notification = 0;
    }


    public static void notification(Context context){
        if (id_notification ==0) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
            // The current time in milliseconds, cast to int, serves as the notification id, so
            // each new post gets a fresh id; the cast keeps only the low 32 bits.
            int id = (int) System.currentTimeMillis();
            Intent buttonClick = new Intent("btn_click").putExtra("id", id);
            // The same PendingIntent handles taps on the root_not view of the big layout and on
            // the notification itself.
            PendingIntent btnPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, EnterActivity.class), 0);
            views.setOnClickPendingIntent(R.id.root_not, btnPendingIntent);
            startNotification(context,views, btnPendingIntent,id);
        }
    }

    /**
     * Cancels every notification of this app before building, and posts the notification under
     * id_not, which it records as the current id.
     */
    public static void startNotification(Context context, RemoteViews notification, PendingIntent pendingIntent,int id_not){

        NotificationManager mNotificationManager  =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancelAll();
        Intent intent = new Intent(context, MapsActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_small);
        // setOngoing together with setAutoCancel(false) keeps the notification until close or
        // cancelAll removes it; setOnlyAlertOnce stops sound and vibration on updates under the
        // same id.
        builder.setSmallIcon(getNotificationIcon()).setLargeIcon(bitmap).setAutoCancel(false).setOnlyAlertOnce(true).setOngoing(true);
        builder.setCustomBigContentView(notification);
        builder.setContentIntent(pendingIntent);
        id_notification = id_not;
        mNotificationManager.notify(id_not, builder.build());
    }

    private static int getNotificationIcon() {
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if(whiteIcon){
            return R.drawable.icon_small;
        }else{
            return R.drawable.icon_small;
        }
    }
}
