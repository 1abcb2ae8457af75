package app.welvinor.com.welvinor24.view.view.multySpinner;

import java.util.List;

/**
 * Interface definition for a callback to be invoked
 * when selected items are changed in a multiple item chooser.
 */
public interface SpinnerListener {
    /**
     * Called with the chooser's items, each carrying its own selected flag.
     */
    void onItemsSelected(List<KeyPairBoolData> items);
}
