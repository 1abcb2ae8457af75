/*
 * Shows a 24-hour time picker that starts at the current time and pushes any time earlier than now
 * back up. It does this both while the user scrolls and again when OK is pressed. On OK it
 * combines today's date with the chosen time in the device's default zone. It hands that moment to
 * the callback as whole seconds since the epoch, then closes. Two flags shared between the touch
 * listener, the change listener and setTime decide which change events the clamping logic checks.
 */
package app.welvinor.com.welvinor24.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TimePicker;

import app.welvinor.com.welvinor24.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimePickerDialog extends Dialog implements View.OnClickListener {

    private TimePicker mTimePicker;
    private View btn_ok;

    public interface OnTimeGet {
        void onTimeGet(long time);
    }

    OnTimeGet onTimeGet;

    public TimePickerDialog(@NonNull Context context, OnTimeGet onTimeGet) {
        super(context);
        this.onTimeGet = onTimeGet;
    }

    /**
     * skip is true only while setTime writes to the picker, so the changes it makes itself are
     * never clamped. skip2 is set after a correction and lets the next change event through
     * unchecked once. A touch on the picker clears it again.
     */
    boolean skip2 = false, skip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_picker);
        btn_ok = findViewById(R.id.btn_ok);
        mTimePicker = findViewById(R.id.mTimePicker);
        btn_ok.setOnClickListener(this);
        final Calendar now = Calendar.getInstance();
        mTimePicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                skip2 = false;
                return false;
            }
        });
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // keeps the picker from going back before the current time
                if(!skip){


                    // When skip2 is set, this change is let through without a check and the flag
                    // is cleared, so the following change is checked again.
                    if(skip2){
                        if(skip2){
                            skip2 = !skip2;
                        }
                    }else{
                        boolean on = false;
                        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        int m = Calendar.getInstance().get(Calendar.MINUTE);
                        // Raising the hour does not touch the minute. With the time now 14:30,
                        // picking 13:45 becomes 14:45 and picking 14:10 becomes 14:30. There is no
                        // next day, so after 23:00 every earlier hour is pulled back to now.
                        if (hourOfDay < h) {
                            hourOfDay = h;
                            on = true;
                        }

                        if (minute < m && hourOfDay <= h) {
                            minute = m;
                            on = true;
                        }
                        if (on) {
                            skip2 = true;
                            setTime( hourOfDay, minute);
                        }
                    }
                }

            }
        });

        mTimePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        mTimePicker.setIs24HourView(true);
    }

    void setTime(int hourOfDay, int minute) {
        mTimePicker.clearFocus();
        btn_ok.requestFocus();
        // skip must be reset at the end of this method, or every later change would skip the
        // clamp. The picker is written twice, first 12:12 and then the target, all while skip is
        // held.
        skip = true;
        mTimePicker.setCurrentHour(12);
        mTimePicker.setCurrentMinute(12);
        mTimePicker.clearFocus();
        btn_ok.requestFocus();
        mTimePicker.invalidate();
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        skip = false;
    }

    @Override
    public void onClick(View v) {
        int y = Calendar.getInstance().get(Calendar.YEAR);
        int m = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        int h = mTimePicker.getCurrentHour();
        int min = mTimePicker.getCurrentMinute();

        int hn = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int mn = Calendar.getInstance().get(Calendar.MINUTE);
        // Unlike the change listener, an earlier hour here also resets the minute. With the time
        // now 14:30, a picker showing 13:45 gives 14:30, not 14:45.
        if (h < hn) {
            h = hn;
            min = mn;
        }

        if (min < mn && h <= hn) {
            min = mn;
        }
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        Date parsed = null;
        TimeZone tz = TimeZone.getDefault();
        sourceFormat.setTimeZone(tz);
        try {
            // Month, day, hour and minute are not zero-padded, for example ":3:7 9:5:0".
            // SimpleDateFormat still reads such one-digit numbers for these fields. Dividing by
            // 1000 drops the milliseconds, and the seconds are always 0.
            parsed = sourceFormat.parse(y + ":" + m + ":" + d + " " + h + ":" + min + ":0");
            if (onTimeGet != null)
                onTimeGet.onTimeGet(parsed.getTime() / 1000);
        } catch (ParseException e) {
            // If parsing fails, the callback is never called, but the dialog below still closes.
            e.printStackTrace();
        }
        dismiss();
    }
}
