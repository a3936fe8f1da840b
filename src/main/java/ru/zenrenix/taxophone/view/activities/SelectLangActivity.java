/*
 * Lists the available languages, loaded asynchronously from LocaleManager, and when one is picked
 * applies it and restarts into MainActivity. onDone creates the adapter before onClosed
 * subscribes, so the result callback always has an adapter to fill. The subscription is held in a
 * CompositeDisposable and cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.locale.language.LanguageOption;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.adapters.LanguageAdapter;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectLangActivity extends RestartingActivity {
    private TopBarView topBarView;
    private LanguageAdapter languageAdapter;
    private List<LanguageOption> languages;

    /**
     * Holds the locale-loading subscription so onDestroy can drop it; results that arrive after
     * that are not delivered to this activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Context context){
        Intent intent = new Intent(context, SelectLangActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_select_lang);
        onCodeSent();
        onDone();
        onClosed();
    }


    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so pending callbacks stop before the activity is torn
        // down.
        disposables.clear();
        super.onDestroy();
    }


    private void onClosed() {
        Disposable disposable =LocaleManager.getInstance()
                .loadLocales()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLanguagesLoaded,
                        SelectLangActivity::handleLocationError);
        disposables.add(disposable);
    }

    /**
     * Errors are only logged; the list then stays empty and no retry is made.
     */
    private static void handleLocationError(Throwable t) throws Exception {
        AppLogger.getInstance().logException(t);
    }

    private void onLanguagesLoaded(List<LanguageOption> languages) throws Exception {
        // The list is kept because item clicks pass only an index, which setTabsVisibility
        // resolves against this field.
        this.languages = languages;
        languageAdapter.setLanguages(languages);
    }

    private void onDone() {
        languageAdapter = new LanguageAdapter(this);
        languageAdapter.setOnItemSelectedListener((index) -> setTabsVisibility(index));
        RecyclerView recyclerView = findViewById(R.id.select_lang_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(languageAdapter);
    }

    private void setTabsVisibility(int index) {
        // The chosen locale is applied before MainActivity starts, so the new screen is built with
        // it, and finish removes this screen from the back stack.
        LocaleManager.getInstance().applyLocale(languages.get(index));
        MainActivity.start(this);
        finish();
    }

    private void onCodeSent() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onLoggingButtonClick);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        onLoadFailed();
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
    }

    private void onLoggingButtonClick(View view) {
        onBackPressed();
    }

    private void onLoadFailed() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.activity_select_lang_title));
            topBarView.refreshViews();
        }
    }
}
