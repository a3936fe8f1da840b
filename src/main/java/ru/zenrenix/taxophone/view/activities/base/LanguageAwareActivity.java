/*
 * Keeps the activity in the language chosen through LocaleManager. Each new instance starts from a
 * localized context.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.taxophone.provider.locale.LocaleManager;

@SuppressLint("Registered")
class LanguageAwareActivity extends ReferralLinkActivity {

    private String lastLocale;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleManager.getInstance().getLocalizedContext(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the language at creation for the check in onResume.
        lastLocale = LocaleManager.getInstance().getLanguageCode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the stored code is en and it is now ru, recreate runs attachBaseContext again with
        // the new language.
        if (lastLocale != null && !lastLocale.equals(LocaleManager.getInstance().getLanguageCode(this))) {
            recreate();
        }
    }
}
