/*
 * Picks a marker drawable by status type and decodes it into a Bitmap.
 */
package app.welvinor.com.welvinor24.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.model.StatusDTO;

public class MarkFactory {

    /**
     * The marker picture of an executor or (Black) an order: its colour tells the status.
     */
    public static Bitmap getMark(Context context, int id, StatusDTO.Type type) {
        int drawable;
        // type must be non-null, because a switch on a null enum throws NullPointerException.
        switch (type) {
            case FREE:
                drawable = R.drawable.mark_free;
                break;
            case BUSY:
                drawable = R.drawable.mark_busy;
                break;
            case ASSOCIATED:
                drawable = R.drawable.mark_associated;
                break;
            // Covers OFFLINE and Black alike.
            default:
                drawable = R.drawable.mark_order;
                break;
        }
        // Each call decodes a new Bitmap from the resource.
        return BitmapFactory.decodeResource(context.getResources(), drawable);
    }
}
