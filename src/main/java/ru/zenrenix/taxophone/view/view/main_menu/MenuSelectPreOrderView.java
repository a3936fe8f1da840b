/*
 * Lets the user switch the draft order held by OrderManager between an immediate order and a
 * pre-order, pick its departure date and time, and enter a flight number. refreshViews calls
 * loadPreOrderTime. If the draft already has vehicle time-zone info it goes straight to
 * hideLoading; otherwise it shows a spinner and first loads the order time zone on an io thread.
 * hideLoading then configures the picker, the switch and the warning. Picker bounds come from
 * PreOrderDates, and every stored change ends by asking the Listener to refresh tabs and top bar.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.animation.AnimationHelper;

public class MenuSelectPreOrderView extends DestroyableView implements SingleDateAndTimePicker.OnDateChangedListener
{
	/**
	 * Used only as the class argument for every DateLogger message.
	 */
	public static final Class pickerClass = SingleDateAndTimePicker.class;

	private Listener listener;

	private SwitchCompat preOrderSwitch;
	private EditText flightNumberEdit;
	private TextView warningView;
	private SingleDateAndTimePicker dateTimePicker;
	private ViewGroup rootView;
	private LinearLayout flightNumberLayout;

	private ProgressBar progressBar;
	/**
	 * Measured once, on the first onOrderLoaded; zero means not measured yet. showPicker animates
	 * the picker back to this height.
	 */
	private int pickerHeight;
	/**
	 * The flight number layout's original height, captured before updateFlightNumberHeight may
	 * collapse it to 0, so animateFlightNumberShow can restore it.
	 */
	private int flightNumberHeight;

	/**
	 * Holds the time-zone subscriptions; cleared on detach so their callbacks cannot touch this
	 * view afterwards.
	 */
	private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

	public MenuSelectPreOrderView(Context context)
	{
		super(context);
		init();
	}

	public MenuSelectPreOrderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MenuSelectPreOrderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The loaded TimeZoneInfo itself is not read; the load finishing is the signal to run the full
	 * setup in hideLoading.
	 */
	private void onTimeZoneLoaded(TimeZoneInfo timeZoneInfo) throws Exception
	{
		hideLoading();
	}

	private void handleError(Throwable e)
	{
		hideLoading();
		AppLogger.getInstance().logException(e);
	}

	/**
	 * Only finds views and prepares the flight number field here; the picker and switch are
	 * configured later by hideLoading.
	 */
	private void init()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View rootLayout = inflater.inflate(R.layout.layout_requirements_pre_order, this, true);

		progressBar = rootLayout.findViewById(R.id.time_zone_load_progress);
		rootView = rootLayout.findViewById(R.id.requirements_pre_order_root);
		dateTimePicker = rootLayout.findViewById(R.id.requirements_datetime);

		preOrderSwitch = rootLayout.findViewById(R.id.requirements_switch);
		preOrderSwitch.setText(R.string.requirements_views_pre_order_title);

		// inflate with attachToRoot true returns this view, so searching this or rootLayout finds
		// the same children.
		flightNumberEdit = findViewById(R.id.flight_number);
		warningView = rootLayout.findViewById(R.id.requirements_warning);
		flightNumberLayout = findViewById(R.id.flight_number_layout);

		if (Dimens.isLargeScreen() && isPreOrderAllowed())
			adjustSizes();

		// Must run before any flight-number animation, because it records the height those
		// animations restore.
		updateFlightNumberHeight();
		setupFlightNumber();
		setupFlightNumberTitle();

		AnalyticsManager.getInstance().logWaitEvent();
	}

	private void adjustSizes()
	{
		dateTimePicker.setPadding(0, 0, 0, 0);

		int textSize = (int) getResources().getDimension(R.dimen.primary_text_size);
		dateTimePicker.setTextSize(textSize);

		int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
		int paddingHorizontal = (int) getResources().getDimension(R.dimen.medium_margin);
		preOrderSwitch.setPadding(paddingHorizontal, padding, paddingHorizontal, padding);
	}

	private void showWarning()
	{
		if (warningView != null)
		{
			// The resource is formatted with the fixed argument "100".
			warningView.setText(getContext().getString(R.string.requirements_views_pre_order_warning_text, "100"));
		}
	}

	/**
	 * Bounds are read at call time, so repeated calls move them with the clock. Removing the
	 * listener before adding it keeps a single registration, since hideLoading can run many times.
	 * Posting onOrderLoaded delays it until the pending visibility and enabled changes are
	 * processed.
	 */
	private void configurePicker()
	{
		final OrderManager orderManager = OrderManager.getInstance();

		dateTimePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));

		dateTimePicker.setStepMinutes(5);
		dateTimePicker.setDisplayDays(true);
		dateTimePicker.setMinDate(PreOrderDates.getMinDate().getTime());
		dateTimePicker.setMaxDate(PreOrderDates.getMaxDate().getTime());

		dateTimePicker.removeOnDateChangedListener(this);
		dateTimePicker.addOnDateChangedListener(this);

		dateTimePicker.post(() -> onOrderLoaded(orderManager));
	}

	/**
	 * With no selected draft nothing happens: no spinner, and the picker stays unconfigured.
	 */
	private void loadPreOrderTime()
	{
		DraftOrder orderManager = OrderManager.getInstance().getSelection();
		if (orderManager == null)
		{
			return;
		}
		if (orderManager.getVehicleInfo() != null)
		{
			hideLoading();
			return;
		}

		showLoading();

		// Each call makes a new subscription and adds it to disposables; both success and error
		// end in hideLoading.
		io.reactivex.disposables.Disposable disposable = TimeZoneManager.getInstance().loadOrderTimeZone()
				.cache()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe((r) -> onTimeZoneLoaded(r),
						(error) -> handleError(error));

		disposables.add(disposable);
	}

	/**
	 * measure(0, 0) uses UNSPECIFIED specs, giving the picker's natural height before any
	 * collapse.
	 */
	private void onOrderLoaded(OrderManager orderManager)
	{
		dateTimePicker.measure(0, 0);

		if (pickerHeight == 0)
		{
			pickerHeight = dateTimePicker.getMeasuredHeight();
		}

		// For an immediate order the picker is collapsed to 0. It is marked VISIBLE again
		// afterwards so the height animation, not GONE, controls what is seen.
		if (orderManager.getSelection().isNewFlag())
		{
			dateTimePicker.setVisibility(View.GONE);
			animatePickerVisibility(false);
			dateTimePicker.setVisibility(View.VISIBLE);
		}
		else
		{
			showPicker();
		}

		schedulePickerUpdate();
	}

	private void schedulePickerUpdate()
	{
		// Posted so the date is selected after the height changes already queued on the picker.
		dateTimePicker.post(this::updatePickerDate);
	}

	private String getFlightNumberText()
	{
		DraftOrder order = OrderManager.getInstance().getSelection();
		if (order != null)
			return order.getComment();

		return null;
	}

	private TextWatcher getFlightNumberTextWatcher()
	{
		return new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Only the stored comment is normalised, for example " su 100 " becomes "SU 100";
				// the text in the field keeps what was typed.
				setFlightNumberText(s.toString().trim().toUpperCase());
				if (listener != null)
					listener.refreshTabsAndTopBar();
			}
		};
	}

	private void setupFlightNumber()
	{
		flightNumberEdit.setText(getFlightNumberText());
		flightNumberEdit.addTextChangedListener(getFlightNumberTextWatcher());
	}

	/**
	 * The original height is always recorded. It is zeroed only when pre-order is not allowed at
	 * this moment.
	 */
	private void updateFlightNumberHeight()
	{
		ViewGroup.LayoutParams params = flightNumberLayout.getLayoutParams();
		flightNumberHeight = params.height;

		if (!isPreOrderAllowed())
		{
			params.height = 0;
			flightNumberLayout.setLayoutParams(params);
		}
	}

	/**
	 * True only with taxi meter mode on, a selected draft, and that draft marked as a pre-order
	 * (not new).
	 */
	private boolean isPreOrderAllowed()
	{
		final OrderManager orderManager = OrderManager.getInstance();
		final DraftOrder draftOrder = orderManager.getSelection();
		final boolean taxiMeterMode = orderManager.isTaxiMeterEnabled();

		return taxiMeterMode && draftOrder != null && !draftOrder.isNewFlag();
	}

	private void setupFlightNumberTitle()
	{
		TextView title = findViewById(R.id.flight_number_title);
		title.setText(R.string.menu_select_flight_number_title);
	}

	private void animateFlightNumberShow()
	{
		if (isPreOrderAllowed())
			AnimationHelper.setHeightWithTransition(rootView, flightNumberLayout, flightNumberHeight, true);
	}

	private void disablePreOrder()
	{
		AnimationHelper.setHeightWithTransition(rootView, flightNumberLayout, 0, true);
		setFlightNumberText(null);
		if (listener != null)
			listener.refreshTabsAndTopBar();
	}

	/**
	 * Defaults to server time rounded by roundToFiveMinutes. For a pre-order draft with a created
	 * date, that date replaces it.
	 */
	private Calendar getPreOrderDate()
	{
		DraftOrder draftOrder = OrderManager.getInstance().getSelection();

		Calendar serverCalendar = TimeZoneManager.getInstance().getServerCalendar();
		serverCalendar = TimeZoneManager.getInstance().roundToFiveMinutes(serverCalendar);

		if (draftOrder != null && !draftOrder.isNewFlag())
		{
			Date preOrderLocalTime = draftOrder.getCreatedDate();
			if (preOrderLocalTime != null)
				serverCalendar.setTime(preOrderLocalTime);
		}

		DateLogger.logOrderDate(serverCalendar);

		return serverCalendar;
	}

	/**
	 * Clamps into the allowed range before selecting and storing it. For example, with a minimum
	 * of 12:30, a requested 12:10 becomes 12:30.
	 */
	private void setCurrentPickerDate(Calendar currentDate)
	{
		if (dateTimePicker == null || currentDate == null)
		{
			return;
		}

		Calendar min = PreOrderDates.getMinDate();
		Calendar max = PreOrderDates.getMaxDate();

		// Calendar.compareTo compares the millisecond instants, so time zones of the two calendars
		// do not matter here.
		if (currentDate.compareTo(min) < 0)
		{
			currentDate = min;
		}
		else if (currentDate.compareTo(max) > 0)
		{
			currentDate = max;
		}

		dateTimePicker.selectDate(currentDate);

		setDepartureTime(currentDate.getTime());

	}

	private void setDepartureTime(Date localDepartureTime)
	{
		DraftOrder draftOrder = OrderManager.getInstance().getSelection();

		if (draftOrder != null)
		{
			draftOrder.setDepartureDate(localDepartureTime);

			DateLogger.logDepartureTime(localDepartureTime);

			if (listener != null) listener.refreshTabsAndTopBar();
		}
	}

	private void setFlightNumberText(String flightNumber)
	{
		DraftOrder draftOrder = OrderManager.getInstance().getSelection();

		if (draftOrder != null)
		{
			draftOrder.setComment(flightNumber);
		}
	}

	/**
	 * setChecked runs before the listener is set, so the initial state does not trigger
	 * onSwitchChanged. Each call replaces the listener, and the lambda keeps the draft read at
	 * this moment.
	 */
	private void setupSwitch()
	{
		DraftOrder draftOrder = OrderManager.getInstance().getSelection();
		// The draft is used without a null check, so this relies on a selection existing.
		preOrderSwitch.setChecked(!draftOrder.isNewFlag());
		preOrderSwitch.setOnCheckedChangeListener((switchButton, isChecked) -> onSwitchChanged(draftOrder, switchButton, isChecked));
	}

	private void onSwitchChanged(DraftOrder draftOrder, CompoundButton switchButton, boolean isChecked)
	{
		if (isChecked)
		{
			setPreOrdersAllowed(draftOrder);
		}
		else
		{
			setPreOrdersNotAllowed(draftOrder);
		}
		if (listener != null)
			listener.refreshTabsAndTopBar();
	}

	/**
	 * Departure is reset to the rounded current server time. The scheduled picker update then
	 * clamps it into the allowed range and stores the clamped value.
	 */
	private void setPreOrdersAllowed(DraftOrder draftOrder)
	{
		draftOrder.setNew(false);
		Date currentLocalTime = TimeZoneManager.getInstance().roundToFiveMinutes(TimeZoneManager.getInstance().getServerCalendar()).getTime();
		draftOrder.setDepartureDate(currentLocalTime);
		schedulePickerUpdate();
		showPicker();
		if (isPreOrderAllowed())
			animateFlightNumberShow();

		OrderManager.getInstance().setDraftOrder(draftOrder);
	}

	/**
	 * Clearing the edit text fires the text watcher, which stores an empty comment.
	 * disablePreOrder and the following line then leave the comment null.
	 */
	private void setPreOrdersNotAllowed(DraftOrder draftOrder)
	{
		draftOrder.setNew(true);
		Date currentLocalTime = TimeZoneManager.getInstance().roundToFiveMinutes(TimeZoneManager.getInstance().getServerCalendar()).getTime();
		draftOrder.setDepartureDate(currentLocalTime);
		animatePickerVisibility(true);
		flightNumberEdit.setText(null);
		disablePreOrder();
		draftOrder.setComment((String) null);

		OrderManager.getInstance().setDraftOrder(draftOrder);
	}

	private void showPicker()
	{
		// The warning appears only when crew monitoring is enabled; animatePickerVisibility hides
		// it under the same condition.
		if (OrderManager.getInstance().isCrewMonitoringEnabled())
		{
			warningView.setVisibility(View.VISIBLE);
		}

		AnimationHelper.setHeightWithTransition(rootView, dateTimePicker, pickerHeight, true);
	}

	private void animatePickerVisibility(boolean isVisible)
	{
		if (OrderManager.getInstance().isCrewMonitoringEnabled())
		{
			warningView.setVisibility(View.GONE);
		}
		// Always animates the picker to height 0; the flag is passed through to AnimationHelper
		// unchanged.
		AnimationHelper.setHeightWithTransition(rootView, dateTimePicker, 0, isVisible);
	}

	/**
	 * INVISIBLE keeps the picker's space, so the layout does not jump while the progress bar
	 * shows.
	 */
	private void showLoading()
	{
		dateTimePicker.setVisibility(View.INVISIBLE);
		dateTimePicker.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs the whole picker, switch and warning setup on every call, not just the first.
	 */
	private void hideLoading()
	{
		progressBar.setVisibility(GONE);
		dateTimePicker.setVisibility(View.VISIBLE);
		dateTimePicker.setEnabled(true);

		configurePicker();
		setupSwitch();
		showWarning();

		dateTimePicker.invalidate();
	}

	private void updatePickerDate()
	{
		Calendar date = getPreOrderDate();
		setCurrentPickerDate(date);
	}

	@Override
	protected void refreshViews()
	{
		loadPreOrderTime();
	}

	@Override
	public void onDateChanged(String date, Date target)
	{
		Date minDate = PreOrderDates.getMinDate().getTime();
		Date maxDate = PreOrderDates.getMaxDate().getTime();

		if (target.compareTo(minDate) >= 0 && target.compareTo(maxDate) <= 0)
		{
			setDepartureTime(target);
		}
	}

	@Override
	public void destroy()
	{
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Selects device time without clamping or storing it; a later updatePickerDate overrides
		// this selection.
		dateTimePicker.selectDate(Calendar.getInstance());
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// clear, not dispose, keeps the composite usable if the view is attached again.
		disposables.clear();
		super.onDetachedFromWindow();
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public interface Listener
	{
		void refreshTabsAndTopBar();
	}

	public static class PreOrderDates
	{
		/**
		 * Starts from device time rounded to five minutes. If the vehicle time-zone offset differs
		 * from the device offset, the time is shifted by the difference, and the pre-order minimum
		 * is added. For example, device offset 180, vehicle 240, minimum 30 and a rounded 12:05
		 * give 12:05 + 60 + 30 = 13:35.
		 */
		public static Calendar getMinDate()
		{
			DraftOrder draftOrder = OrderManager.getInstance().getSelection();
			// Assumes a selected draft; a null selection throws here.
			TimeZoneInfo vehicleTimeZone = draftOrder.getVehicleInfo();

			Date clientLocalTime = TimeZoneManager.getInstance().roundToFiveMinutes(Calendar.getInstance()).getTime();

			Calendar localTime = Calendar.getInstance();
			localTime.setTime(clientLocalTime);

			int offsetMinutes = TimeZoneManager.getInstance().getCalendarOffset(localTime);
			int offsetDifference = 0;

			if (vehicleTimeZone != null)
			{
				int serverOffset = vehicleTimeZone.getOffset();

				if (serverOffset != offsetMinutes)
				{
					offsetDifference = serverOffset - offsetMinutes;
					localTime.add(Calendar.MINUTE, offsetDifference);
				}
			}

			int monitoringOffset = OrderManager.getInstance().getPreOrderMinMinutes();
			localTime.add(Calendar.MINUTE, monitoringOffset);

			DateLogger.logMinDate(localTime, offsetDifference);

			return localTime;
		}

		/**
		 * Computes its own minimum and adds the configured number of days, so the min and max
		 * calls each read the clock separately.
		 */
		public static Calendar getMaxDate()
		{
			Calendar localTime = getMinDate();

			int crewDistanceLimit = OrderSettings.getPriorOrderDaysBeforeLimit();
			localTime.add(Calendar.DAY_OF_MONTH, crewDistanceLimit);

			DateLogger.logMaxDate(localTime);

			return localTime;
		}
	}

	static class DateLogger
	{
		static void logMaxDate(Calendar maxServerTime)
		{
			AppLogger.getInstance().logMessage(pickerClass, String.format("Max date: %s", maxServerTime.getTime()));
		}

		static void logMinDate(Calendar minLocalTime, int offsetMinutes)
		{
			AppLogger.getInstance().logMessage(pickerClass, String.format(Locale.US,"Min date: %1$s offset: %2$d mins", minLocalTime.getTime(), offsetMinutes));
		}

		static void logDepartureTime(Date departureDate)
		{
			AppLogger.getInstance().logMessage(pickerClass, String.format("Set order date: %s", departureDate));
		}

		static void logOrderDate(Calendar preOrderDate)
		{
			AppLogger.getInstance().logMessage(pickerClass, String.format("Get order date: %s", preOrderDate.getTime()));
		}
	}
}
