/*
 * Renders the special-transport request form: the chosen work type, a departure date-time picker
 * bounded by the pre-order minimum and maximum dates, and a work-duration field shown as formatted
 * hours. On each refresh the view either sets up the picker at once or first loads the order time
 * zone in the background and then sets it up. Picker changes and the clamped initial date are
 * written into the selected draft order. Edits to the duration field are reformatted and stored on
 * the selected work type. The host is notified through RequestListener to cancel the menu or to
 * switch to work-type selection.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.OrderSelection;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

public class MenuSpecTransportRequestView extends BaseView implements SingleDateAndTimePicker.OnDateChangedListener {

    /**
     * Callbacks to the hosting screen: setDisplayingType asks it to show another selection menu,
     * and onMenuCancelled reports that back was pressed while attached.
     */
    public interface RequestListener {
        void setDisplayingType(OrderSelection menuType);

        void onMenuCancelled();
    }

    private RequestListener listener;

    /**
     * Holds the time-zone load subscription; cleared on detach and refilled by later refreshes.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * When true, edits to the duration text are saved to the work type; setDuration sets it false
     * around its own setText so a value read from the model is not written straight back.
     */
    private boolean ignoreTextChanges = true;
    /**
     * Natural height of the picker, measured once on the first global layout and used as the slide
     * distance when the picker is shown or hidden.
     */
    private int pickerHeight;

    //Views
    private TextView workTypeHint;
    private SingleDateAndTimePicker datetimePicker;
    private EditText durationInput;
    private TextView dateTimeText;
    private FooterButtonView footerButton;
    private ProgressBar loadProgress;

    private TextWatcher durationWatcher;

    public MenuSpecTransportRequestView(Context context) {
        super(context);
        initialize();
    }

    public MenuSpecTransportRequestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MenuSpecTransportRequestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts with the picker collapsed, the footer hidden and the picker on the
        // device's current time; refreshViews later moves it to the pre-order date.
        hidePicker();
        footerButton.setVisibility(View.GONE);
        datetimePicker.selectDate(Calendar.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing before super disposes a pending time-zone load, so its callbacks cannot touch
        // views after detach; clear, unlike dispose, leaves the container usable for the next
        // attach.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected void refreshViews() {
        // Dates come first: loadDates may set up the picker at once or only after the time zone
        // arrives.
        loadDates();
        updateWorkType();
    }

    public boolean handleBackPressed() {
        // Consumes back only when a listener is set and the view is attached; otherwise it returns
        // false so the caller handles it.
        if (listener != null && isAttached()) {
            hideKeyboard(durationInput);
            listener.onMenuCancelled();
            return true;
        }
        return false;
    }

    @Override
    public void onDateChanged(String displayed, Date date) {
        // Bounds are inclusive; a date outside them is ignored, leaving the draft order and the
        // shown text as they were.
        Date minDate = MenuSelectPreOrderView.PreOrderDates.getMinDate().getTime();
        Date maxDate = MenuSelectPreOrderView.PreOrderDates.getMaxDate().getTime();

        if (date.compareTo(minDate) >= 0 && date.compareTo(maxDate) <= 0) {
            setDepartureTime(date);
        }
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Returns -1 when the request is complete, else a string id; a missing work type is reported
     * before a zero duration.
     */
    public int getErrorMessageId() {
        WorkType workType = OrderDataManager.getInstance().getSelectedOrder();
        if (workType == null) {
            return R.string.special_transport_request_type_not_selected;
        }
        if (workType.getDuration() == 0) {
            return R.string.special_transport_request_duration_not_selected;
        }
        return -1;
    }

    private void initialize() {
        // The layout is inflated into this view, and bindViews must run before the other setup
        // steps because they all use the bound fields.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_request_view, this, true);
        bindViews(this);
        tintProgressBar();
        setupWorkTypeHint();
        setupTabs();
        initDateTime();
        setupPickerListeners();
        setupDateTimeClick();
        setupDuration();
        setupFooter();
    }

    private void bindViews(View view) {
        workTypeHint = view.findViewById(R.id.work_type_hint);
        datetimePicker = view.findViewById(R.id.works_datetime);
        dateTimeText = view.findViewById(R.id.date_time);
        durationInput = view.findViewById(R.id.duration);
        footerButton = view.findViewById(R.id.set_works_datetime);
        loadProgress = view.findViewById(R.id.load_progressbar);
    }

    private void setupWorkTypeHint() {
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        findViewById(R.id.work_type_hint_clickable).setOnClickListener(this::onWorkTypeClick);
    }

    private void initDateTime() {
        TextView dateTimeLabel = findViewById(R.id.date_time_label);
        dateTimeLabel.setText(R.string.special_transport_request_time_label);

        // The label starts at the earliest allowed date until the picker pushes a real selection.
        Date date = MenuSelectPreOrderView.PreOrderDates.getMinDate().getTime();
        dateTimeText.setText(DateUtils.formatDateTime(date));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs() {
        TabLayout tabs = findViewById(R.id.header_tab);
        // The single tab is display-only; every touch on the tab strip is consumed.
        tabs.setOnTouchListener(MenuSpecTransportRequestView::consumeTouch);

        TabLayout.Tab tab = tabs.newTab();
        tab.setText(R.string.special_transport_request_title);
        tabs.addTab(tab);
    }

    private void tintProgressBar() {
        // Tinting is applied only below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = loadProgress.getIndeterminateDrawable();
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void loadDates() {
        DraftOrder order = OrderManager.getInstance().getSelection();
        // With no draft order, or one that already has vehicle time-zone data, no load is needed
        // and the picker is set up immediately.
        if (order == null || order.getVehicleInfo() != null) {
            hideLoading();
            return;
        }

        showLoading();
        // Loads on the io scheduler and delivers on the main thread; both the success and the
        // error handlers end in hideLoading, so the picker is enabled either way.
        Disposable disp = TimeZoneManager.getInstance()
                .loadOrderTimeZone()
                .cache()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoadSuccess, this::onLoadError);
        disposables.add(disp);
    }

    // Swallows touches so the header tab cannot be switched
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    private void showLoading() {
        // The picker stays disabled until the time zone load finishes.
        datetimePicker.setEnabled(false);
        loadProgress.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadProgress.setVisibility(View.GONE);
        datetimePicker.setEnabled(true);
        // Picker bounds are reapplied on every refresh, so changes in the pre-order range take
        // effect each time.
        setupPicker();
    }

    private void setupPicker() {
        datetimePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        // A five-minute step matches the five-minute rounding in getPreOrderDate.
        datetimePicker.setStepMinutes(5);
        datetimePicker.setDisplayDays(true);
        datetimePicker.setMinDate(MenuSelectPreOrderView.PreOrderDates.getMinDate().getTime());
        datetimePicker.setMaxDate(MenuSelectPreOrderView.PreOrderDates.getMaxDate().getTime());

        // Posted so the date is selected after the new bounds and settings have been applied to
        // the picker.
        datetimePicker.post(this::updatePickerToPreOrderDate);
        datetimePicker.invalidate();
    }

    private void setupPickerListeners() {
        datetimePicker.addOnDateChangedListener(this);
        datetimePicker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself makes this run once; measuring with zero (unspecified) specs
                // gives the natural height, independent of the zero layout height set by
                // hidePicker.
                datetimePicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                datetimePicker.measure(0, 0);
                pickerHeight = datetimePicker.getMeasuredHeight();
            }
        });
    }

    private void setupDateTimeClick() {
        findViewById(R.id.date_time_clickable_area).setOnClickListener(this::onDateTimeClick);
    }

    private void setupDuration() {
        TextView durationLabel = findViewById(R.id.duration_label);
        durationLabel.setText(R.string.special_transport_request_work_duration);

        durationInput.setOnClickListener(this::onDurationClick);
        durationInput.setOnFocusChangeListener(this::onDurationFocusChanged);
        // The hint uses the same format as real values, showing one hour.
        durationInput.setHint(formatHours("1"));

        createDurationWatcher();
        durationInput.addTextChangedListener(durationWatcher);
    }

    private void createDurationWatcher() {
        durationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is detached while the text is replaced, otherwise the setText would
                // call back into this method. Example: typing 05 keeps the digits 05, strips the
                // leading zero to 5, then applies the hours format; typing only 0 leaves an empty
                // field.
                durationInput.removeTextChangedListener(durationWatcher);
                String hours = formatHours(s);
                durationInput.setText(hours);
                durationInput.addTextChangedListener(durationWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while setDuration fills the field from the model.
                if (ignoreTextChanges) {
                    saveDuration();
                }
                // The cursor is moved to the first space so further typing goes into the number.
                placeCursorAfterHours();
            }
        };
    }

    private void setupFooter() {
        footerButton.setText(android.R.string.ok);
        footerButton.setClickListener(this::onConfirmClick);
    }

    private void onDateTimeClick(View view) {
        // Opening the picker hides the keyboard first; the call with true is used when the picker
        // is already shown.
        if (datetimePicker.getVisibility() == View.GONE) {
            hideKeyboard(durationInput);
            AnimationHelper.animateTranslation(datetimePicker, footerButton, pickerHeight);
        } else {
            AnimationHelper.animateTranslation(datetimePicker, footerButton, pickerHeight, true);
        }
    }

    private void onDurationClick(View view) {
        if (durationInput.getText() != null) {
            // Dropping and regaining focus fires the focus listener again, so the whole value is
            // selected even if the field was already focused.
            durationInput.clearFocus();
            durationInput.requestFocus();
            durationInput.selectAll();
        }
    }

    private void onDurationFocusChanged(View view, boolean hasFocus) {
        if (durationInput.getText() == null) return;
        if (hasFocus) {
            durationInput.selectAll();
        }
    }

    private void onWorkTypeClick(View view) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            // The host takes over to show the work-type list; updateWorkType reads the choice on
            // the next refresh.
            listener.setDisplayingType(OrderSelection.SELECTING_WORK_TYPE);
        }
    }

    private void updateWorkType() {
        WorkType workType = OrderDataManager.getInstance().getSelectedOrder();

        if (workType != null) {
            workTypeHint.setText(workType.getName());
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            int duration;
            // A duration of 0 means unset: the default is written back into the work type, so
            // getErrorMessageId also sees it.
            if (workType.getDuration() != 0 ){
                duration = workType.getDuration();
            } else {
                workType.setDuration(workType.getDefaultDuration());
                duration = workType.getDefaultDuration();
            }
            // Goes through setDuration so this programmatic fill does not trigger saveDuration.
            setDuration(duration);
        } else {
            workTypeHint.setText(R.string.special_transport_request_type_hint);
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_accent_color));

            // With no work type the field is cleared with the watcher detached, so the empty text
            // is neither reformatted nor saved.
            if (durationWatcher != null) {
                durationInput.removeTextChangedListener(durationWatcher);
            }
            durationInput.setText("");
            if (durationWatcher != null) {
                durationInput.addTextChangedListener(durationWatcher);
            }
        }
    }

    private void setDuration(int duration) {
        ignoreTextChanges = false;
        durationInput.setText(formatHours(String.valueOf(duration)));
        ignoreTextChanges = true;
    }

    private void hidePicker() {
        // Zero height plus GONE collapses the picker fully; its real height is kept in
        // pickerHeight.
        ViewGroup.LayoutParams params = datetimePicker.getLayoutParams();
        params.height = 0;
        datetimePicker.setLayoutParams(params);
        datetimePicker.requestLayout();
        datetimePicker.setVisibility(View.GONE);
    }

    private Calendar getPreOrderDate() {
        DraftOrder order = OrderManager.getInstance().getSelection();
        // Starts from server time rounded to five minutes; an order whose new flag is off supplies
        // its own created date instead, and the result is converted using the order's vehicle
        // time-zone data, or null when there is no order.
        Calendar current = TimeZoneManager.getInstance()
                .roundToFiveMinutes(TimeZoneManager.getInstance().getServerCalendar());

        if (order != null && !order.isNewFlag()) {
            Date date = order.getCreatedDate();
            if (date != null) {
                current.setTime(date);
            }
        }

        TimeZoneInfo timezoneData = order != null ? order.getVehicleInfo() : null;
        return TimeZoneManager.getInstance()
                .toCalendarWithOffset(current.getTime(), timezoneData);
    }

    private void updatePickerToPreOrderDate() {
        setCurrentPickerDate(getPreOrderDate());
    }

    private void placeCursorAfterHours() {
        if (durationInput.getText() != null) {
            String duration = durationInput.getText().toString();
            if (!TextUtils.isEmpty(duration)) {
                // Places the cursor at the first space in the text, which assumes the formatted
                // hours value contains one.
                int index = duration.indexOf(" ");
                durationInput.setSelection(index);
            }
        }
    }

    /**
     * The loaded value is not used here; success only ends the loading state.
     */
    private void onLoadSuccess(TimeZoneInfo timeZoneInfo) throws Exception {
        hideLoading();
    }

    private void onLoadError(Throwable throwable) {
        // On failure the picker is still enabled with the current bounds, and the error is logged.
        hideLoading();
        AppLogger.getInstance().logException(throwable);
    }

    private void onConfirmClick(View view) {
        // The footer toggles the picker the same way as tapping the date, but without hiding the
        // keyboard.
        if (datetimePicker.getVisibility() == View.GONE) {
            AnimationHelper.animateTranslation(datetimePicker, footerButton, pickerHeight);
        } else {
            AnimationHelper.animateTranslation(datetimePicker, footerButton, pickerHeight, true);
        }
    }

    private void setCurrentPickerDate(Calendar calendar) {
        // Out-of-range dates are clamped: a time before the minimum selects the minimum and one
        // after the maximum selects the maximum, and that clamped value is also written to the
        // order.
        if (datetimePicker == null || calendar == null) return;

        Calendar min = MenuSelectPreOrderView.PreOrderDates.getMinDate();
        Calendar max = MenuSelectPreOrderView.PreOrderDates.getMaxDate();
        if (calendar.compareTo(min) < 0) {
            calendar = min;
        }
        else if(calendar.compareTo(max) > 0) {
            calendar = max;
        }

        datetimePicker.selectDate(calendar);
        setDepartureTime(calendar.getTime());
    }

    private void setDepartureTime(Date date) {
        DraftOrder order = OrderManager.getInstance().getSelection();
        // Without a draft order nothing is stored and the shown date text is left unchanged.
        if (order != null) {
            // Storing a date also marks the order as new.
            order.setCreatedDate(date);
            order.setNew(true);
            dateTimeText.setText(DateUtils.formatDateTime(date));
        }
    }

    private void saveDuration() {
        WorkType workType = OrderDataManager.getInstance().getSelectedOrder();
        // The currently selected work type is stored again as the selection before its duration is
        // changed.
        OrderDataManager.getInstance().setSelectedWorkType(workType);
        String textValue = durationInput.getText().toString();
        if (TextUtils.isEmpty(textValue)) {
            if (workType != null) {
                workType.setDuration(0);
            }
            return;
        }

        // Only digits count, so a formatted value such as 12 plus a unit becomes 12; text with no
        // digits sets the duration to 0.
        String hours = textValue.replaceAll("\\D", "");
        if (TextUtils.isEmpty(hours)) {
            if (workType != null) {
                workType.setDuration(0);
            }
            return;
        }

        try {
            if (workType != null) {
                // A digit run beyond int range makes parseInt throw, which is caught, so the
                // earlier duration stays.
                workType.setDuration(Integer.parseInt(hours));
            }
        } catch (NumberFormatException e) {
            //ignored
        }
    }

    /**
     * Keeps only digits and drops leading zeros before formatting, so 007 becomes 7 and 000 or
     * empty input yields an empty string.
     */
    private String formatHours(CharSequence value) {
        if (!TextUtils.isEmpty(value)) {
            String hours = value.toString().replaceAll("\\D", "");
            hours = hours.replaceFirst("^0*","");
            if (!TextUtils.isEmpty(hours)) {
                return String.format(getContext().getString(R.string.special_transport_request_hours_abbr), hours);
            }
        }
        return "";
    }
}
