package ru.zenrenix.taxophone.view.activities.load;

import android.annotation.SuppressLint;
import android.os.Bundle;

import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;

@SuppressLint("Registered")
public abstract class SplashActivity extends RestartingActivity {

    protected CompositeDisposable disposables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        disposables = new CompositeDisposable();

        onLoadFailed();
        onCodeSent();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    // Reads what the activity was started with (deep links, pushes)
    public abstract void onLoadFailed();

    // Starts loading the data the next screen needs
    public abstract void onCodeSent();

    // Leaves the splash for the choice of another city or taxi service
    protected void onDone() {
        if (VirtualServicesManager.getInstance().hasCities()) {
            SelectCityActivity.startForChange(this);
        } else {
            SelectVtmActivity.startKeepSelection(this);
        }
        finish();
    }
}
