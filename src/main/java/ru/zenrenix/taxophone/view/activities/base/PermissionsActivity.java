/*
 * Requests runtime permissions through RxPermissions and shows a toast for each denial. The
 * rxPermissions object is only created in onCreate, so subclasses may call the request methods
 * only after that. Each request method routes every result through a doOnNext helper that picks a
 * message by permission name. The trailing share() lets concurrent subscribers reuse one upstream
 * request. Each toast's text depends on whether the system would still show a rationale, which
 * separates a plain denial from a "don't ask again" state.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class PermissionsActivity extends MenuActivity {

    /**
     * Null until onCreate runs; every request method dereferences it.
     */
    private RxPermissions rxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to this activity; it must exist before any request method is subscribed.
        rxPermissions = new RxPermissions(this);
    }

    /**
     * requestEach emits one Permission per requested name, so up to four toasts can appear. For
     * example, if fine location is granted and write storage is denied with a rationale, only the
     * storage-denied toast is shown.
     */
    protected Observable<Permission> requestLocationAndStoragePermissions() {
        return rxPermissions
                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .doOnNext(permission1 -> PermissionsActivity.this.onStoragePermissionResult(permission1))
                .share();
    }

    /**
     * Same pattern as the combined request, limited to the two location permissions.
     */
    protected Observable<Permission> requestLocationPermissions() {
        return rxPermissions
                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .doOnNext(permission -> onLocationPermissionResult(permission))
                .share();
    }

    /**
     * request emits one combined Boolean rather than per-permission results, so the message helper
     * has to query the rationale state itself.
     */
    public Observable<Boolean> requestContactsPermission() {
        return rxPermissions
                .request(Manifest.permission.READ_CONTACTS)
                .doOnNext(granted -> showContactsPermissionMessage(granted))
                .share();
    }

    /**
     * Location names go to the location message and storage names go to the storage message; any
     * other name is ignored.
     */
    private void onStoragePermissionResult(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationPermissionMessage(permission);
        }
        else if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showStoragePermissionMessage(permission);
        }
    }

    private void onLocationPermissionResult(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationPermissionMessage(permission);
        }
    }

    /**
     * Nothing is shown when the permission is granted. If the rationale is still shown, the denial
     * is treated as retryable; otherwise the "never ask again" text is used. This toast is
     * LENGTH_LONG, unlike the location and storage toasts.
     */
    private void showContactsPermissionMessage(boolean granted) {
        if (!granted) {
            String message;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
                message = getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name));
            else
                message = getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showLocationPermissionMessage(Permission permission) {
        // Uses the rationale flag carried on the Permission result; the app name is passed as the
        // format argument of both strings.
        if (!permission.granted) {
            String message;
            if (permission.shouldShowRequestPermissionRationale) {
                message = getString(R.string.activity_permissions_location_denied, getString(R.string.app_name));
            }
            else {
                message = getString(R.string.activity_permissions_location_never_ask_again, getString(R.string.app_name));
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void showStoragePermissionMessage(Permission permission) {
        // Same choice as the location message, but with the storage strings.
        if (!permission.granted) {
            String message;
            if (permission.shouldShowRequestPermissionRationale) {
                message = getString(R.string.activity_permissions_storage_denied, getString(R.string.app_name));
            }
            else {
                message = getString(R.string.activity_permissions_storage_never_ask_again, getString(R.string.app_name));
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
