package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Test
    public void logsInWithTheCodeTheStandInSent() throws Exception {
        StandInServer server = openCityTaxi();
        Activity main = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_item_user, 0);
        Intent opened = Screens.awaitNextStarted();
        assertEquals(AuthActivity.class.getName(), opened.getComponent().getClassName());
        Activity auth = Screens.open(opened);
        fill(auth, "Ivan", "9991112233");
        submit(auth);
        Screens.settle(2000);
        Screens.print(auth);

        String code = server.lastAuthCode("+79991112233");
        assertNotNull(code);
        ((EditText) auth.findViewById(R.id.auth_end_edit_code)).setText(code);
        submit(auth);

        Intent next = Screens.awaitNextStarted();
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AuthManager.getInstance().hasAuthToken());
        Screens.open(next);
        next = Screens.awaitNextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyPhoneIsRefusedBlockedAppAndBlacklistedPhoneAreToldSo() throws Exception {
        openCityTaxi();
        AuthActivity auth = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class));
        fill(auth, "Ivan", "");
        submit(auth);
        Screens.settle(500);
        assertEquals(auth.getString(R.string.activity_auth_invalid_phone_error), ShadowToast.getTextOfLatestToast());
        assertTrue(auth.findViewById(R.id.auth_start_edit_name).isShown());

        fill(auth, "Ivan", "9990000121");
        submit(auth);
        Screens.settle(2000);
        assertNotNull(auth.getSupportFragmentManager().findFragmentByTag("MOBILE_APP_NOT_ALLOWED_DIALOG_TAG"));

        fill(auth, "Ivan", "9990000109");
        submit(auth);
        Screens.settle(2000);
        DialogFragment blacklist = (DialogFragment) auth.getSupportFragmentManager().findFragmentByTag("BLACK_LIST_DIALOG_TAG");
        ((AlertDialog) blacklist.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = Screens.awaitNextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+74950000001", call.getDataString());
    }

    private static StandInServer openCityTaxi() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey("city-taxi");
        services.selectCity(services.getServiceCities("city-taxi").get(0));
        Completable.fromAction(() -> AppDataProvider.getInstance().switchCompany(services.getSelectedProgram()))
                .subscribeOn(Schedulers.io())
                .blockingAwait();
        assertTrue(AppDataProvider.getInstance().getCustomizationReady()
                .filter(ready -> ready).timeout(20, TimeUnit.SECONDS).blockingFirst());
        return server;
    }

    private static void fill(Activity auth, String name, String phone) {
        ((EditText) auth.findViewById(R.id.auth_start_edit_name)).setText(name);
        EditText phoneInput = auth.findViewById(R.id.auth_start_edit_phone);
        phoneInput.setText("");
        phoneInput.append(phone);
        CheckBox privacy = auth.findViewById(R.id.privacy_message_accept);
        privacy.setChecked(true);
    }

    private static void submit(Activity auth) {
        ((ViewGroup) auth.findViewById(R.id.auth_button)).getChildAt(0).performClick();
    }
}
