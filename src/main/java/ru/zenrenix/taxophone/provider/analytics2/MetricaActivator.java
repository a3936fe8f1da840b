/*
 * Activates the Yandex AppMetrica SDK from the account customization options and marks the shared
 * MetricaContext as enabled when it does. activate first replaces the context, so city and VTM
 * values set before it are lost.
 */
package ru.zenrenix.taxophone.provider.analytics2;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.model.Customization;
import ru.zenrenix.taxophone.provider.analytics.state.MetricaContext;

public class MetricaActivator {

    public static void setCityAndVtm(String city, String vtm) {
        MetricaContext.getInstance().setCityAndVtm(city, vtm);
    }

    public static void activate(Customization customization) {
        MetricaContext.getInstance().reset();

        // The context is left disabled unless the options exist, are enabled, and carry a non-null
        // key.
        if (customization != null && customization.getOptions() != null &&
                customization.getOptions().isEnabled() && customization.getOptions().getKey() != null) {
            YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder(customization.getOptions().getKey());

            YandexMetrica.activate(TaxophoneApplication.getAppContext(), builder.build());
            // Activity auto-tracking needs an Application, so this cast relies on the app context
            // being the Application.
            YandexMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.getAppContext());

            MetricaContext.getInstance().setEnabled(true);
        }
    }
}
