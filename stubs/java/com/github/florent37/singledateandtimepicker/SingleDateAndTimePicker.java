// Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker), which no registry here
// serves: a date-and-time picker view (day, hour and minute wheels between a min and a max date) with only the
// members the app calls.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private static final int DEFAULT_DAYS = 30;

    private final NumberPicker daysPicker;
    private final NumberPicker hoursPicker;
    private final NumberPicker minutesPicker;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();

    private Calendar minDate;
    private Calendar maxDate;
    private Calendar selected = Calendar.getInstance();
    private int stepMinutes = 1;
    private boolean displayDays = true;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        daysPicker = addPicker(context, 2f);
        hoursPicker = addPicker(context, 1f);
        minutesPicker = addPicker(context, 1f);
        rebuild();
    }

    private NumberPicker addPicker(Context context, float weight) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener((p, oldValue, newValue) -> onWheelChanged());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = Math.max(1, Math.min(60, stepMinutes));
        rebuild();
    }

    public void setDisplayDays(boolean displayDays) {
        this.displayDays = displayDays;
        daysPicker.setVisibility(displayDays ? VISIBLE : GONE);
    }

    public void setMinDate(Date date) {
        minDate = toCalendar(date);
        rebuild();
    }

    public void setMaxDate(Date date) {
        maxDate = toCalendar(date);
        rebuild();
    }

    public void setSelectorColor(int color) {
        for (NumberPicker picker : new NumberPicker[]{daysPicker, hoursPicker, minutesPicker}) {
            for (int i = 0; i < picker.getChildCount(); i++) {
                if (picker.getChildAt(i) instanceof EditText) ((EditText) picker.getChildAt(i)).setTextColor(color);
            }
        }
    }

    public void setTextSize(int textSize) {
        for (NumberPicker picker : new NumberPicker[]{daysPicker, hoursPicker, minutesPicker}) {
            for (int i = 0; i < picker.getChildCount(); i++) {
                if (picker.getChildAt(i) instanceof EditText) {
                    ((EditText) picker.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    public void selectDate(Calendar calendar) {
        if (calendar == null) return;
        selected = clamp((Calendar) calendar.clone());
        showSelected();
    }

    public Date getDate() {
        return selected.getTime();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        daysPicker.setEnabled(enabled);
        hoursPicker.setEnabled(enabled);
        minutesPicker.setEnabled(enabled);
    }

    private Calendar firstDay() {
        Calendar day = minDate != null ? (Calendar) minDate.clone() : Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private int dayCount() {
        if (maxDate == null) return DEFAULT_DAYS;
        Calendar day = firstDay();
        int count = 1;
        while (count < 3650) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            if (day.after(maxDate)) break;
            count++;
        }
        return count;
    }

    private void rebuild() {
        int days = dayCount();
        String[] dayNames = new String[days];
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        Calendar day = firstDay();
        for (int i = 0; i < days; i++) {
            dayNames[i] = format.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        setValues(daysPicker, dayNames);

        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) hours[i] = String.format(Locale.US, "%02d", i);
        setValues(hoursPicker, hours);

        String[] minutes = new String[(59 / stepMinutes) + 1];
        for (int i = 0; i < minutes.length; i++) minutes[i] = String.format(Locale.US, "%02d", i * stepMinutes);
        setValues(minutesPicker, minutes);

        selected = clamp(selected);
        showSelected();
    }

    private static void setValues(NumberPicker picker, String[] values) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
    }

    private Calendar clamp(Calendar calendar) {
        if (minDate != null && calendar.before(minDate)) return (Calendar) minDate.clone();
        if (maxDate != null && calendar.after(maxDate)) return (Calendar) maxDate.clone();
        return calendar;
    }

    private void showSelected() {
        Calendar first = firstDay();
        Calendar day = (Calendar) selected.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long diff = day.getTimeInMillis() - first.getTimeInMillis();
        int dayIndex = (int) Math.round(diff / (24d * 60 * 60 * 1000));
        daysPicker.setValue(Math.max(0, Math.min(daysPicker.getMaxValue(), dayIndex)));
        hoursPicker.setValue(selected.get(Calendar.HOUR_OF_DAY));
        minutesPicker.setValue(Math.min(minutesPicker.getMaxValue(), selected.get(Calendar.MINUTE) / stepMinutes));
    }

    private void onWheelChanged() {
        Calendar calendar = firstDay();
        calendar.add(Calendar.DAY_OF_MONTH, displayDays ? daysPicker.getValue() : 0);
        calendar.set(Calendar.HOUR_OF_DAY, hoursPicker.getValue());
        calendar.set(Calendar.MINUTE, minutesPicker.getValue() * stepMinutes);
        selected = clamp(calendar);
        if (selected != calendar) showSelected();

        String displayed = daysPicker.getDisplayedValues()[daysPicker.getValue()] + " "
                + hoursPicker.getDisplayedValues()[hoursPicker.getValue()] + ":"
                + minutesPicker.getDisplayedValues()[minutesPicker.getValue()];
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, selected.getTime());
        }
    }

    private static Calendar toCalendar(Date date) {
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
