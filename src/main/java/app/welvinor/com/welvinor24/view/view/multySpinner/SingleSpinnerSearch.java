/*
 * Single-choice variant of MultiSpinner. The dialog lists the names, and a pick marks only that
 * entry selected. The pick is then shown and reported to the listener and to the optional
 * OnItemSelect.
 */
package app.welvinor.com.welvinor24.view.view.multySpinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import java.util.List;

/**
 * Spinner with one choice: a tap opens the list, and the picked entry becomes the only selected
 * item.
 */
public class SingleSpinnerSearch extends MultiSpinner {

    /**
     * Called after the SpinnerListener, with the same list.
     */
    public interface OnItemSelect {
        void onItemSelect(List<KeyPairBoolData> items);
    }

    private OnItemSelect onItemSelect;

    public SingleSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelect(OnItemSelect onItemSelect) {
        this.onItemSelect = onItemSelect;
    }

    /**
     * Shows the item at position; -1 or a position past the items shows no choice.
     */
    public void setItems(List<KeyPairBoolData> items, int position, SpinnerListener listener) {
        // Only the shown text is set here. The selected flags in items are left as they are.
        this.items = items;
        this.listener = listener;
        showText(position >= 0 && position < items.size() ? items.get(position).getName() : "");
    }

    /**
     * Clears the shown text. The selected flags keep their values.
     */
    public void updateClear() {
        showText("");
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setItems(names(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a pick exactly one entry is selected, the one at which.
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).setSelected(i == which);
                        }
                        showText(items.get(which).getName());
                        // listener must be non-null, since there is no check before this call.
                        listener.onItemsSelected(items);
                        if (onItemSelect != null) {
                            onItemSelect.onItemSelect(items);
                        }
                    }
                })
                .show();
        // The parent's multi-choice dialog is not opened.
        return true;
    }
}
