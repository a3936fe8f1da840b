/*
 * Runs a location request as a sequence of steps: a permission check, then a Google Play services
 * location settings check, then live updates from the fused client, from the system
 * LocationManager, or from both. Which source is used depends on the mode flags read from
 * LocationProvider: onDeclineRate() selects fused only, usesDeviceProvider() selects the device
 * only, and onCrewListReset() selects both. onCreate builds only the objects the current mode
 * needs. The first accepted location is passed once to pendingListener or fallbackListener and
 * cached in LocationProvider. In the combined mode, a device fix can replace a fused fix during a
 * 2000 ms window.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.location.LocationProvider;
import ru.zenrenix.taxophone.provider.location.util.LocationCallbackWrapper;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class LocationActivity extends PermissionsActivity {

	//сервис определения местоположения google
	private FusedLocationProviderClient fusedLocationClient;
	//настройки сервиса определния местополжения
	private LocationRequest locationRequest;
	//подпиcчик обновлений местоположения
	private LocationCallbackWrapper locationUpdatesHandle;

	//сервис опредления местоположения устройством
	private LocationManager locationManager;
	//подпиcчик обновлений местоположения
	private LocationListener locationListener;

	//слушатели результата
	private LocationResultListener pendingListener;
	/**
	 * Set by requestLocationAsync, while pendingListener is set by requestLocationWithListener.
	 * Each delivery path calls whichever listener is non-null and then nulls it, so a listener
	 * gets at most one location.
	 */
	private LocationResultListener fallbackListener;

	//обсервер истечения таймаута
	private io.reactivex.disposables.Disposable timeoutSubscription;

	/**
	 * Created at the end of onCreate, so requestLocationAsync must not be called before onCreate.
	 * It holds the permission subscriptions and is cleared in onDestroy.
	 */
	private io.reactivex.disposables.CompositeDisposable disposables;

	//флаг получения результата
	private boolean resultDelivered;

	// Возвращаем результат google api через 2 секунды, если устройство не ответит раньше
	private void deliverLocationDelayed(Location location) {
		final LocationActivity self = this;
		// Only one delivery timer exists at a time. In the combined mode every fused update
		// disposes the previous timer, so the 2000 ms countdown restarts whenever another fused
		// update arrives before it ends.
		if (timeoutSubscription != null) {
			timeoutSubscription.dispose();
		}
		// The timer waits on the io scheduler and delivers on the main thread, so listeners are
		// called on the UI thread. The device listener in onClosed can cancel the delivery by
		// disposing this subscription first.
		timeoutSubscription = io.reactivex.Completable.timer(2000L, TimeUnit.MILLISECONDS)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(() -> self.deliverLocation(location),
						self::handleLocationError);
	}

	/**
	 * Reached when the settings check succeeds; it starts the updates for the current mode.
	 */
	private void onSettingsResolved(LocationSettingsResponse locationSettingsResponse) {
		onPositive();
	}

	private void resolveLocationSettings(final boolean navigator, Exception e) {
		// The system resolution dialog is offered only when the caller allowed it and the failure
		// is resolvable. Any other failure is dropped and no updates start. The time stored just
		// before launching feeds isSettingsTimeoutExpired, and request code 4240 is matched again
		// in onActivityResult.
		if (navigator && e instanceof ResolvableApiException) {
			try {
				LocationProvider.getInstance().setSettingsTimeout(System.currentTimeMillis());
				final ResolvableApiException resolvable = (ResolvableApiException) e;
				resolvable.startResolutionForResult(LocationActivity.this, 4240);
			} catch (IntentSender.SendIntentException ignore) {
			}
		}
	}

	private void onPermissionResult(final boolean navigator, com.tbruyelle.rxpermissions2.Permission permission) throws Exception {
		// A denied permission ends the request silently, and the listener is never called.
		if (permission.granted) {
			onPrivacyChanged(navigator);
		}
	}

	private static void logError(Throwable throwable) throws Exception {
		AppLogger.getInstance().logException(throwable);
	}

	private void handleLocationError(Throwable throwable) throws Exception {
		// Logs a timer failure and releases the timer subscription.
		AppLogger.getInstance().logException(throwable);
		timeoutSubscription.dispose();
	}

	private void onPrivacyChanged(final boolean navigator) throws SecurityException {
		//заставляем пользователя включить у себя локацию если требуется
		if (!hasLocationPermission()) {
			return;
		}
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
		}
		final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(LocationActivity.this).checkLocationSettings(builder.build());
		task.addOnSuccessListener(LocationActivity.this, this::onSettingsResolved);
		task.addOnFailureListener(LocationActivity.this, e -> resolveLocationSettings(navigator, e));
	}

	private void setupNavigationListener() {
		// Registers locationUpdatesHandle, the wrapper built in onDone. In modes where onCreate
		// built no fused client, nothing is registered.
		if (fusedLocationClient != null) {
			fusedLocationClient.requestLocationUpdates(locationRequest, locationUpdatesHandle, null);
		}
	}

	@SuppressLint("MissingPermission")
	private void onRate() {
		// Retries getting the manager and building the listener when onCreate could not, for
		// example because permission was granted only later. Minimum time 0 and distance 0 ask for
		// every update from the provider chosen by providerName.
		if (locationManager == null) {
			onLoadFailed();
			onClosed();
		}
		if (locationManager != null && locationListener != null) {
			locationManager.requestLocationUpdates(providerName(), 0L, 0.0F, locationListener);
		}

	}

	private String providerName() {
		// Picks the GPS provider when LocationProvider has GPS enabled, and the network provider
		// otherwise. locationPriority and gpsUsageMessage branch on the same flag.
		return LocationProvider.getInstance().isGpsEnabled() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}

	private int locationPriority() {
		return LocationProvider.getInstance().isGpsEnabled() ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	}

	private String gpsUsageMessage() {
		return LocationProvider.getInstance().isGpsEnabled() ? "using GPS" : "GPS not used";
	}

	// Вспомогательный метод для переключения между ВТМ на основании локализации
	protected void onCrewSelected(final GeoObject newCity) {
		// Делаем вычисленный ВТМ принудительно активным
		VirtualServicesManager.getInstance().setForcedCity(newCity);

		// Если доступны другие ВТМ для выбора
		if (VirtualServicesManager.getInstance().hasMultipleCities()) {
			// Открываем экран выбора ВТМ
			SelectVtmActivity.startKeepSelection(this);
		} else {
			// Иначе выбираем вычисленный ВТМ и заново открываем начальный экран
			VirtualServicesManager.getInstance().selectCity(newCity);
			VirtualServicesManager.getInstance().autoSelectCity();
			AppDataProvider.getInstance().initialize();
			InitialActivity.start(this);
		}
		// finish runs on both branches, so this screen closes whether the selection screen or the
		// initial screen is opened.
		finish();
	}

	protected void requestLocationWithListener(LocationResultListener listener, boolean navigationCheck) {
		// Used when permission is handled elsewhere. It resets the delivery guard and goes
		// straight to the settings check. The resolution dialog is allowed only when
		// navigationCheck is true and the stored settings timeout has expired.
		resultDelivered = false;
		pendingListener = listener;
		onPrivacyChanged(navigationCheck && LocationProvider.getInstance().isSettingsTimeoutExpired());
	}

	protected void exitToInitial() {
		// Resets the city state, reinitialises app data, restarts from the initial screen and
		// closes this one.
		VirtualServicesManager.getInstance().reset();
		AppDataProvider.getInstance().initialize();
		InitialActivity.start(this);
		finish();
	}

	protected boolean timeLeft() {
		final Calendar reminderTime = onRemindLater();
		// True while the current time is at or before the LocationProvider time plus 30 minutes.
		// For example, a stored time of 12:00 gives true up to and including 12:30, and false
		// after that.
		return Calendar.getInstance().compareTo(reminderTime) <= 0;
	}

	private Calendar onRemindLater() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(LocationProvider.getInstance().getTime());
		calendar.add(Calendar.MINUTE, 30);
		return calendar;
	}

	protected boolean hasLocationPermission() {
		// Below API 23 this is always true because permissions are granted at install. From API 23
		// on, both fine and coarse location must be granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	// True, если выбранный провайдер включен
	protected boolean isLocationProviderEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Checks the same provider that providerName would request updates from.
		return locationManager.isProviderEnabled(LocationProvider.getInstance().isGpsEnabled() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
	}

	//запрашивает разрешения, затем местоположение
	protected void requestLocationAsync(final LocationResultListener listener, boolean navigationCheck) {
		// Asks for permissions first; a granted result continues with onPrivacyChanged and a
		// denied one ends the request. The subscription is kept so onDestroy can cancel it.
		resultDelivered = false;
		fallbackListener = listener;
		io.reactivex.disposables.Disposable locationDisposable = requestLocationPermissions()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(permission -> onPermissionResult(navigationCheck, permission),
						LocationActivity::logError);
		disposables.add(locationDisposable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent agent) {
		//обрабатываем ответ от диалога о настройке геолокации
		//мы уже нажали "Включить",теперь снова пробуем получить геолокацию
		if (requestCode == 4240) {
			// Only RESULT_OK from the settings dialog starts updates. Cancelling the dialog leaves
			// the listener waiting without a result.
			if (resultCode == RESULT_OK) {
				onPositive();
			}
		}
	}

	//возвращаем полученный результат
	private void deliverLocation(Location location) throws Exception {
		// Reached only from the combined mode's 2000 ms timer, meaning no device fix arrived in
		// time, so the fused location is handed to the listeners. The guard is set first so later
		// fused or device callbacks skip delivery.
		resultDelivered = true;
		if (pendingListener != null) {
			pendingListener.onLocationResult(location);
			pendingListener = null;
		}
		if (fallbackListener != null) {
			fallbackListener.onLocationResult(location);
			fallbackListener = null;
		}
		String message = String.format("Location obtained from google api %1$s", gpsUsageMessage());
		AppLogger.getInstance().logMessage(LocationActivity.class, message);
		// The timer that called this method is still referenced here, so this field is non-null.
		timeoutSubscription.dispose();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters. onClosed needs the manager from onLoadFailed, and onDone needs the
		// fused client from onCodeSent. Each step checks the mode flags, so only the objects for
		// the current mode are built.
		onLoadFailed();
		onCodeSent();
		onDone();
		onClosed();
		disposables = new io.reactivex.disposables.CompositeDisposable();
	}

	// Получаем системный сервис местоположения
	private void onLoadFailed() {
		// The manager is obtained only in the system or combined mode, and only with permission
		// granted. Otherwise it stays null until onRate retries.
		if (usesDeviceProvider() || onCrewListReset()) {
			if (hasLocationPermission()) {
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			}
		}
	}

	// Настраиваем сервис местоположения google
	private void onCodeSent() {
		if (onDeclineRate() || onCrewListReset()) {
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(LocationActivity.this);
			locationRequest = new LocationRequest();
			// Requests an update every 1000 ms and never faster than 500 ms. Priority is high
			// accuracy when GPS is enabled and balanced power otherwise.
			locationRequest.setInterval(1000L);
			locationRequest.setFastestInterval(500L);
			locationRequest.setPriority(locationPriority());
		}
	}

	private void onDone() {
		if ((onDeclineRate() || onCrewListReset()) && fusedLocationClient != null) {
			final LocationCallback locationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult outcome) {
					//данные пользователя
					if (!resultDelivered) {
						// In the onDeclineRate mode the first fused location is final: the guard
						// is set, the listeners get the location and updates stop. In the combined
						// mode the guard stays false, so later updates keep refreshing the cache
						// and restarting the delayed delivery.
						if (onDeclineRate()) {
							resultDelivered = true;
						}

						//последнее местоположение
						final Location location = outcome.getLastLocation();

						//возвращаем координаты напрямую, если ждем ответа через результат
						if (pendingListener != null && onDeclineRate()) {
							pendingListener.onLocationResult(location);
							pendingListener = null;
						}

						//возвращаем запасной вариант
						if (fallbackListener != null && onDeclineRate()) {
							fallbackListener.onLocationResult(location);
							fallbackListener = null;
						}
						//убираем обновления
						if (fusedLocationClient != null && onDeclineRate()) {
							fusedLocationClient.removeLocationUpdates(locationUpdatesHandle);
						}

						//сохраняем местоположение в кеш
						synchronized (LocationActivity.class) {
							// Takes the same class-level lock as the device listener's cache
							// writes.
							if (onDeclineRate() || onCrewListReset()) {
								//логируем информацию скорее в целях диагностики
								String s = String.format("Location obtained from google api %1$s", gpsUsageMessage());
								AppLogger.getInstance().logMessage(LocationActivity.class, s);
								LocationProvider.getInstance().setLocation(location);
							}
						}

						//обрабатываем результат, если требуется
						if (onCrewListReset()) {
							// Holds the fused fix back by 2000 ms so a device fix arriving in that
							// window is delivered instead.
							deliverLocationDelayed(location);
						}
					}
				}
			};
			// setupNavigationListener registers this wrapper and the removal calls pass the same
			// reference, so it must not be replaced while updates are active.
			locationUpdatesHandle = new LocationCallbackWrapper(locationCallback);
		}
	}

	// Создаем слушатель системного местоположения
	private void onClosed() {
		if (usesDeviceProvider() || onCrewListReset()) {
			if (locationManager != null) {
				locationListener = new LocationListener() {
					@Override
					public void onLocationChanged(final Location location) {
						//данные пользователя
						if (!resultDelivered) {

							//местоположение определено
							if (usesDeviceProvider()) {

								// In the system mode the device fix is final: the listeners get
								// it, updates stop and the location is cached.
								resultDelivered = true;

								if (pendingListener != null) {
									pendingListener.onLocationResult(location);
									pendingListener = null;
								}
								if (fallbackListener != null) {
									fallbackListener.onLocationResult(location);
									fallbackListener = null;
								}

								//убираем обновления геолокации
								if (locationManager != null) {
									// Only one fix is needed per request, so device updates are
									// removed right after delivery.
									locationManager.removeUpdates(locationListener);
								}
								synchronized (LocationActivity.class) {
									LocationProvider.getInstance().setLocation(location);
									String message = String.format("Location obtained from device api %1$s", gpsUsageMessage());
									AppLogger.getInstance().logMessage(LocationActivity.class, message);
								}

							} else if (onCrewListReset()) {
								// In the combined mode a device fix wins over a pending fused fix.
								// Disposing the timer stops deliverLocation from calling the
								// listeners a second time.
								resultDelivered = true;
								//убираем таймаут
								if (timeoutSubscription != null) {
									timeoutSubscription.dispose();
									timeoutSubscription = null;
								}
								if (pendingListener != null) {
									pendingListener.onLocationResult(location);
									pendingListener = null;
								}
								if (fallbackListener != null) {
									fallbackListener.onLocationResult(location);
									fallbackListener = null;
								}
								//убираем обновления геолокации
								if (locationManager != null) {
									locationManager.removeUpdates(locationListener);
								}
								//сохраняем местоположение в кеш
								synchronized (LocationActivity.class) {
									LocationProvider.getInstance().setLocation(location);
									String message = String.format("Location obtained from device api %1$s", gpsUsageMessage());
									AppLogger.getInstance().logMessage(LocationActivity.class, message);
								}
							}
						}
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}

					@Override
					public void onProviderEnabled(String provider) {

					}

					@Override
					public void onProviderDisabled(String provider) {

					}
				};
			}
		}
	}

	// Запускаем обновления местоположения в зависимости от режима
	private void onPositive() throws SecurityException {
		// The onDeclineRate mode starts fused updates only. The system mode starts device updates
		// only. The combined mode starts device updates and then falls through to fused updates.
		// Any other mode starts nothing.
		if (!onDeclineRate()) {
			if (usesDeviceProvider()) {
				onRate();
				return;
			} else if (onCrewListReset()) {
				onRate();
			} else {
				return;
			}
		}
		setupNavigationListener();
	}

	// Включен режим геолокации, основанный на google services
	private boolean onDeclineRate() {
		// Returns isLocationModeOff; when it is true, the class uses only the fused client.
		return LocationProvider.getInstance().isLocationModeOff();
	}

	// Включен режим геолокации, основанный на геолокации устройства
	private boolean usesDeviceProvider() {
		return LocationProvider.getInstance().isLocationModeSystem();
	}

	// Включен режим, использующий и google services, и геолокацию устройства
	private boolean onCrewListReset() {
		return LocationProvider.getInstance().isLocationModeOther();
	}

	@Override
	protected void onDestroy() {
		//заканчиваем получать геолокацию
		if (fusedLocationClient != null) {
			// Unregisters both sources, disposes the timer and drops the listeners, so no callback
			// reaches a finished activity. Clearing disposables cancels any pending permission
			// request.
			fusedLocationClient.removeLocationUpdates(locationUpdatesHandle);
			fusedLocationClient = null;
		}

		//убираем таймаут
		if (timeoutSubscription != null) {
			if (!timeoutSubscription.isDisposed()) {
				timeoutSubscription.dispose();
			}
		}

		locationUpdatesHandle = null;
		pendingListener = null;
		fallbackListener = null;
		//убираем обновления геолокации
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
		locationListener = null;
		disposables.clear();

		super.onDestroy();
	}

	// Слушатель результата определения местоположения
	public interface LocationResultListener {
		void onLocationResult(Location location);
	}
}
