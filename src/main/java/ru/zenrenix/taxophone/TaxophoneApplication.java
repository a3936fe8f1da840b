package ru.zenrenix.taxophone;

import android.app.Application;

import ru.zenrenix.taxophone.provider.log.AppLogger;

public class TaxophoneApplication extends Application {

    private static TaxophoneApplication instance;

    public static TaxophoneApplication getInstance() {
        return instance;
    }

    public static TaxophoneApplication getContext() {
        return instance;
    }

    public static TaxophoneApplication getAppContext() {
        return instance;
    }

    public static TaxophoneApplication a() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLogger.getInstance().subscribeErrors();
    }
}
