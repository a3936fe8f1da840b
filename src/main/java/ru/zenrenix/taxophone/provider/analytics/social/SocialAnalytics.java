/*
 * Static bridge to FacebookAnalytics. initFacebook creates the logger, and the two order methods
 * send an order-creation event and a finished order-state event.
 */
package ru.zenrenix.taxophone.provider.analytics.social;

import ru.zenrenix.taxophone.provider.analytics.social.facebook.FacebookAnalytics;

public class SocialAnalytics {
    public static void initFacebook() {
        FacebookAnalytics.initLogger();
    }

    public static void logOrderCreated() {
        FacebookAnalytics.logOrderCreate();
    }

    public static void logOrderFinished() {
        FacebookAnalytics.logOrderStateChanged("finished");
    }
}
