/*
 * Spinner whose closed view shows one string: the ticked names joined with ", ". A tap opens a
 * multi-choice dialog over the same KeyPairBoolData objects. Each tick changes them in place and
 * is reported to the listener at once. With the first-entry rule on, entry 0 acts as a master
 * switch for the others.
 */
package app.welvinor.com.welvinor24.view.view.multySpinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import app.welvinor.com.welvinor24.R;

import java.util.List;

/**
 * Spinner that shows the names of its ticked items; a tap opens a multi-choice list. Unless
 * switched off, ticking the first entry ("Все") ticks all the others.
 */
public class MultiSpinner extends Spinner {

    /**
     * The caller's list itself is held and changed in place, so the caller sees each tick.
     */
    protected List<KeyPairBoolData> items;
    protected SpinnerListener listener;
    private boolean needFirstMultyChooser = true;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedFirstMultyChooser(boolean needFirstMultyChooser) {
        this.needFirstMultyChooser = needFirstMultyChooser;
    }

    /**
     * Must be called before the first tap, since performClick reads items and listener.
     */
    public void setItems(List<KeyPairBoolData> items, SpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        showSelected();
    }

    /**
     * The names are in list order, so a dialog position is also an index into items.
     */
    protected String[] names() {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        return names;
    }

    protected void showText(String text) {
        // The adapter holds only this one string, so the spinner never lists the items itself.
        setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_layout, new String[]{text}));
    }

    private void showSelected() {
        StringBuilder text = new StringBuilder();
        for (KeyPairBoolData item : items) {
            if (item.isSelected()) {
                // With A and B ticked the text becomes "A, B". With none ticked it is empty.
                text.append(text.length() == 0 ? "" : ", ").append(item.getName());
            }
        }
        showText(text.toString());
    }

    @Override
    public boolean performClick() {
        // The dialog opens with the current selection from items.
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = items.get(i).isSelected();
        }
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(names(), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        ListView list = ((AlertDialog) dialog).getListView();
                        items.get(which).setSelected(isChecked);
                        // Ticking or unticking entry 0 sets every other entry the same way, both
                        // in items and in the dialog's list.
                        if (needFirstMultyChooser && which == 0) {
                            for (int i = 1; i < items.size(); i++) {
                                items.get(i).setSelected(isChecked);
                                list.setItemChecked(i, isChecked);
                            }
                        } else if (needFirstMultyChooser && !isChecked) {
                            items.get(0).setSelected(false);
                            list.setItemChecked(0, false);
                        }
                        showSelected();
                        // listener must be non-null. It is told on every tick, not only when OK is
                        // pressed.
                        listener.onItemsSelected(items);
                    }
                })
                .setPositiveButton("ОК", null)
                .show();
        // Spinner's own dropdown is never opened, because super.performClick is not called.
        return true;
    }
}
