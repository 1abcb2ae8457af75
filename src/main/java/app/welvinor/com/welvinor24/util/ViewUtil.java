package app.welvinor.com.welvinor24.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

    /**
     * Enables or disables the view and every view under it.
     */
    public static void enableViews(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableViews(group.getChildAt(i), enabled);
            }
        }
    }
}
