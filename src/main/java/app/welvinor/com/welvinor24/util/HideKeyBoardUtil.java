/*
 * Walks a view tree and gives each view that is not an EditText a touch listener that hides the
 * soft keyboard.
 */
package app.welvinor.com.welvinor24.util;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class HideKeyBoardUtil {

    /**
     * A touch on any view under view that is not an EditText hides the soft keyboard.
     */
    public static void setupUI(View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            // setOnTouchListener replaces any touch listener already set on the view.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View focus = activity.getCurrentFocus();
                    // When nothing holds focus there is no window token to pass, so the touch is
                    // ignored.
                    if (focus != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    // false leaves the touch unconsumed, so the view's own click and scroll
                    // handling still run.
                    return false;
                }
            });
        }
        // A ViewGroup gets the listener itself and then each child in turn. Views added after this
        // call get nothing.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(group.getChildAt(i), activity);
            }
        }
    }
}
