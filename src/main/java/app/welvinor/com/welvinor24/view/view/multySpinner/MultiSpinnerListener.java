package app.welvinor.com.welvinor24.view.view.multySpinner;

/**
 * Interface definition for a callback to be invoked
 * when selected items are changed in a multiple item chooser.
 */
public interface MultiSpinnerListener {
    /**
     * Called with one selection flag per item of the chooser.
     */
    void onItemsSelected(boolean[] selected);
}
