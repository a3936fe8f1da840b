/*
 * Shows one taxi company's details (name, phones, website, email, description, logo) and lets the
 * user commit it as the active company. onCreate sets the layout, configures the top bar, binds
 * the views and then runs onRate, which picks the company and city from VirtualServicesManager,
 * shows or hides the web fragment and fills the views. The fill comes from OrderRepository's
 * cached ServerData or, when that is mismatched, from an RxJava load whose subscription lives in
 * the shared disposables. Selecting the company stores the choice, reinitializes AppDataProvider
 * and restarts InitialActivity.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.serverdata.model.CompanyInfo;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.PhoneDialer;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.crew.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class TaxiCompanyActivity extends RestartingActivity implements WebFragment.WebPageListener {


    /**
     * Clears the changed flag, so onBackPressed just leaves this screen instead of also opening
     * SelectVtmActivity.
     */
    public static void start(Context context) {
        VirtualServicesManager.getInstance().setChanged(false);
        Intent intent = new Intent(context, TaxiCompanyActivity.class);
        context.startActivity(intent);
    }


    /**
     * Sets the changed flag, so a later back press also opens SelectVtmActivity before this screen
     * closes.
     */
    public static void startResetSelection(Context context) {
        VirtualServicesManager.getInstance().setChanged(true);
        Intent intent = new Intent(context, TaxiCompanyActivity.class);
        context.startActivity(intent);
    }
    
    private TextView nameView;
    private TextView phoneView;
    private TextView websiteView;
    private TextView infoView;
    private TextView emailView;
    private ImageView checkersView;
    private ImageView logoView2;
    private FrameLayout aboutContainer;
    private LinearLayout selectLayout;
    private FooterButtonView selectButton;
    /**
     * Holds the company-info load subscription; onDestroy clears it so a late result cannot touch
     * views of a destroyed activity.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private CompanyInfo companyInfo;

    /**
     * Filled in onRemindLater; onDeclineRate writes whichever of these two is non-null back to
     * VirtualServicesManager.
     */
    private Company selectedCompany;
    private GeoObject selectedCity;

    /**
     * Error path of the async company load: the failure is only logged, and the views keep what
     * they already show.
     */
    private static void handleLocationError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Success path of the async load; a null result is ignored, so the views keep their previous
     * content.
     */
    private void setCompanyInfo(CompanyInfo info) throws Exception {
        if (info != null) {
            companyInfo = info;
            providerName();
        }
    }

    // Asks for confirmation when switching to another company while orders exist
    private void onSelectButtonClick(final VirtualServicesManager m, View v) {
            // Commits at once when there is no current program, the same company is already
            // selected (by Company.equals) or no orders exist; otherwise onDeclineRate runs only
            // from the dialog's confirmation callback.
            if (m.getSelectedProgram() == null || m.getSelectedProgram().equals(selectedCompany) || OrderManager.getInstance().getOrdersCount() <= 0) {
                onDeclineRate();
            } else {
                showChangeVtmDialog(() -> onDeclineRate());
            }
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onCodeSent() {
    }


    /**
     * With no email on record the intent still starts, just without a recipient. The
     * message/rfc822 type limits the chooser to mail apps; if none is installed, a toast is shown
     * instead.
     */
    private void onLoggingButtonClick(View v) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(companyInfo.getEmail())) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{companyInfo.getEmail()});
        }
        emailIntent.setType("message/rfc822");
        try {
            startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this,
                    R.string.activity_taxi_company_no_email_client,
                    Toast.LENGTH_SHORT).show();
        }

    }

    private void onLogoClick(View v) {
        String address = companyInfo.getSite();
        if (TextUtils.isEmpty(address)) return;

        try {
            if (!address.startsWith("http")) address = "http://" + address;
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(address));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_taxi_company_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Resets the footer button label; the null check covers a call made before onPositive has
     * bound the button.
     */
    private void onDone() {
        if (selectButton != null) {
            selectButton.setText(R.string.activity_taxi_company_select_button);
        }
    }

    /**
     * Sets the top bar to back-button mode with no title; its clicks go through onBackPressed, so
     * the changed-flag handling also applies to this button.
     */
    private void onClosed() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(false);
        topBarView.setBackButtonState(true, false);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        topBarView.setClickListener(v -> onBackClicked(v));
    }

    /**
     * Binds every view field; it must run before onRate, which reads selectLayout, selectButton,
     * aboutContainer and the text views.
     */
    private void onPositive() {
        nameView = findViewById(R.id.taxi_company_name);
        phoneView = findViewById(R.id.taxi_company_phone);
        websiteView = findViewById(R.id.taxi_company_website);
        emailView = findViewById(R.id.taxi_company_email);
        infoView = findViewById(R.id.taxi_company_info);
        checkersView = findViewById(R.id.taxi_company_checkers);
        logoView2 = findViewById(R.id.taxi_company_img);

        aboutContainer = findViewById(R.id.taxi_company_about_container);

        selectLayout = findViewById(R.id.taxi_company_select_layout);
        selectButton = findViewById(R.id.taxi_company_select_button);

    }

    /**
     * onRemindLater has to come first because it sets selectedCompany, which both following steps
     * read.
     */
    private void onRate() {
        onRemindLater();
        usesDeviceProvider();
        onCrewListReset();
    }

    /**
     * In locked mode the forced city and last program are taken and the lock is then cleared, so
     * it applies to one opening only; otherwise only the company is taken and selectedCity stays
     * null.
     */
    private void onRemindLater() {
        final VirtualServicesManager service = VirtualServicesManager.getInstance();
        if (service.isLocked()) {
            selectedCity = service.getForcedCity();
            selectedCompany = service.getLastProgram();
            service.setLocked(false);
        } else {
            selectedCompany = service.getSelectedProgram();
        }
        // The select row is shown when at least one of city or company is known, since
        // onDeclineRate has something to commit.
        final boolean isVisible = (selectedCity != null || selectedCompany != null);
        selectLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        selectButton.setClickListener(v -> onSelectButtonClick(service, v));
        onDone();
    }

    /**
     * Stores the choice, reinitializes app data and restarts from InitialActivity; finish removes
     * this screen from the back stack.
     */
    private void onDeclineRate() {
        if (selectedCity != null) {
            VirtualServicesManager.getInstance().selectCity(selectedCity);
        }
        if (selectedCompany != null) {
            VirtualServicesManager.getInstance().selectProgram(selectedCompany);
        }
        AppDataProvider.getInstance().initialize();
        InitialActivity.start(this);
        finish();
    }

    private void usesDeviceProvider() {
        // The web fragment is attached only when a company is selected and the repository holds an
        // active order id; this activity is its listener, and both listener callbacks above do
        // nothing.
        if (selectedCompany != null && OrderRepository.getInstance().hasActiveOrderId()) {
            final WebFragment fragment = new WebFragment();
            fragment.setListener(this);
            replaceFragment(R.id.taxi_company_about_container, fragment, false);
            aboutContainer.setVisibility(View.VISIBLE);
        } else {
            aboutContainer.setVisibility(View.GONE);
        }
    }

    // Loads company info from the server when the cached copy is outdated, otherwise uses the cache
    private void onCrewListReset() {
        // Without a company nothing is loaded, and the views keep their layout defaults.
        if (selectedCompany == null) {
            return;
        }
        final OrderRepository repository = OrderRepository.getInstance();
        final ServerData serverData = repository.getOrder(selectedCompany);

        // On a mismatch the load runs on the io scheduler and results are observed on the main
        // thread, because setCompanyInfo writes to views.
        if (OrderRepository.isMismatched(serverData, selectedCompany) && selectedCompany != null) {
            AppLogger.getInstance().logMessage(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany");
            disposables.add(repository
                    .loadOrderAsync(selectedCompany.getKey())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .map(ServerData::getData)
                    .subscribe(this::setCompanyInfo, TaxiCompanyActivity::handleLocationError)
            );
        } else {
            // The cached copy is marked as checked before use; if it holds no company info, the
            // views stay unchanged.
            repository.setOrderStatus(StatusHolder.ValidationStatus.CACHE_CHECKED, selectedCompany);
            CompanyInfo info = serverData.getData();
            if (info != null) {
                companyInfo = info;
                providerName();
            }
        }
    }

    private void providerName() {
        if (selectedCompany != null) {
            nameView.setText(selectedCompany.getName());
        }
        String site = companyInfo.getSite();
        String email = companyInfo.getEmail();
        String description = companyInfo.getDescription();
        String logoUrl = companyInfo.getLogoUrl();
        // If the system reports no line separator, the phone view is not updated at all.
        String newLine = System.getProperty("line.separator");
        if (newLine != null) {
            // Phones are joined one per line, e.g. two numbers become a two-line text that
            // locationPriority later splits back apart.
            String phoneText = TextUtils.join(newLine, PhoneDialer.formatPhones(companyInfo.getPhones()));
            phoneView.setText(phoneText);
            phoneView.setVisibility(!TextUtils.isEmpty(phoneText) ? View.VISIBLE : View.GONE);
        }

        websiteView.setText(site);
        websiteView.setVisibility(!TextUtils.isEmpty(site) ? View.VISIBLE : View.GONE);
        // Underlining is added to the existing paint flags with a bitwise OR, so other flags
        // already set on the view are kept.
        websiteView.setPaintFlags(websiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        emailView.setText(email);
        emailView.setVisibility(!TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);

        emailView.setPaintFlags(emailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        infoView.setText(description);
        infoView.setVisibility(!TextUtils.isEmpty(description) ? View.VISIBLE : View.GONE);

        checkersView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_taxi_select));
        // The logo is scaled to the round button's size in pixels, taken from the dimension
        // resource.
        final int size = (int) TaxophoneApplication
                .getInstance()
                .getResources()
                .getDimension(R.dimen.round_button_size);

        // The logo is skipped when no URL is given, leaving the view's current image; it is never
        // written to the disk cache, and it fades in over 250 ms after the launcher icon
        // placeholder.
        if (!TextUtils.isEmpty(logoUrl)) {
            Glide.with(this)
                    .load(logoUrl)
                    .override(size, size)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter()
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_launcher))
                    .into(logoView2);
        }

        // These run last: locationPriority reads the phone text just set above, and the two
        // listeners assume companyInfo is already set.
        locationPriority();
        gpsUsageMessage();
        setEmailClick();
    }

    // Makes every phone number line in the phone view clickable
    private void locationPriority() {
        // Example: "111\n222" splits into "111" and "222", each spanned at its indexOf position
        // and dialing its own number. A repeated number gets the span of its first occurrence
        // again.
        final String fullText = phoneView.getText().toString();
        if (TextUtils.isEmpty(fullText)) {
            return;
        }

        final SpannableString str = new SpannableString(fullText);
        final String newLine = System.getProperty("line.separator");
        if (newLine != null) {
            String[] phones = fullText.split(newLine);
            for (final String phone : phones) {
                final ClickableSpan span = new ClickableSpan() {
                    public void onClick(View widget) {
                        PhoneDialer.dial(TaxiCompanyActivity.this, phone);
                    }
                };
                final int start = fullText.indexOf(phone);
                // If a piece cannot be found in the full text, its span falls back to covering the
                // whole text.
                if (start < 0) {
                    str.setSpan(span, 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    str.setSpan(span, start, start + phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }


            }
            // LinkMovementMethod is what routes taps on the text to the ClickableSpans; without it
            // the numbers would not react.
            phoneView.setMovementMethod(LinkMovementMethod.getInstance());
            phoneView.setText(str, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * The website view opens the site through onLogoClick.
     */
    private void gpsUsageMessage() {
        websiteView.setOnClickListener(v -> onLogoClick(v));
    }

    /**
     * The email view opens a mail client through onLoggingButtonClick.
     */
    private void setEmailClick() {
        emailView.setOnClickListener(v -> onLoggingButtonClick(v));
    }

    @Override
    public void onBackPressed() {
        // When the changed flag is set, SelectVtmActivity is opened and this screen finishes;
        // super.onBackPressed still runs afterwards in both cases.
        if (VirtualServicesManager.getInstance().isChanged()) {
            SelectVtmActivity.startSimple(this);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in a set order: top bar, view binding, then data, because onRate needs the
        // bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);
        onClosed();
        onPositive();
        onRate();
    }

    @Override
    protected void onDestroy() {
        // clear disposes the pending load while leaving the container reusable.
        disposables.clear();
        super.onDestroy();
    }
}
