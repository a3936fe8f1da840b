/*
 * Displays either a remote page or inline HTML in a WebView. setListener picks the source from the
 * listener's concrete type and reads it from SessionManager or OrderRepository, so it must run
 * before onCreateView, which reads mUrl and mHtmlContent. URL mode turns on JavaScript, DOM
 * storage and zoom and loads the address, while HTML mode wraps the text in a colour tag and loads
 * it as data. WebClient sends finished loads and errors to the listener, and in HTML mode it hands
 * http, https and mailto links to other apps.
 */
package ru.zenrenix.taxophone.view.crew;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class WebFragment extends ScreenFragment {

    /**
     * May stay null; WebClient checks it before each callback.
     */
    private WebPageListener listener;
    private String mUrl;
    private String mHtmlContent;

    private boolean hasUrl() {
        return mUrl != null;
    }

    private boolean hasHtmlContent() {
        return mHtmlContent != null;
    }

    /**
     * The type checks are separate ifs, so a listener that matches none leaves both fields as they
     * were, and a later match overwrites an earlier one.
     */
    public void setListener(WebPageListener listener) {
        this.listener = listener;

        if (listener instanceof AgreementActivity) {
            mHtmlContent = SessionManager.getInstance().getOrderId();
        }
        if (listener instanceof TaxiCompanyActivity || listener instanceof AuthStartFragment || listener instanceof PrivacyVersionUpdatedActivity) {
            mHtmlContent = OrderRepository.getInstance().getActiveOrderId();
        }
        if (listener instanceof AddCardActivity) {
            mUrl = SessionManager.getInstance().getDestination();
        }
        if (listener instanceof PaymentAuthActivity) {
            mUrl = SessionManager.getInstance().getComment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Asks Google Play services to update the security provider; both failure types are
            // ignored, so the page still loads.
            ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {

        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        // The layout's root view is the WebView itself, which is why this cast succeeds.
        WebView webView = (WebView) rootView;
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new WebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        // URL mode wins when both fields are set.
        if (hasUrl()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            // A scale of 0 leaves the first zoom to the WebView default, which with a wide
            // viewport fits the page width.
            webView.setInitialScale(0);

            webView.loadUrl(mUrl);
        } else {
            // The field itself is reassigned, so each new view creation wraps the text in one more
            // font tag.
            mHtmlContent = "<font color='#3e4446'>" + mHtmlContent + "</font>";

            // Alpha 1 of 255 makes the background almost fully transparent, so the parent's colour
            // shows through.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");

            // With a null base URL the HTML loads as data that has no origin, decoded as UTF-8.
            webView.loadDataWithBaseURL(null, mHtmlContent, "text/html", "utf-8", null);
        }

        return rootView;
    }

    /**
     * Callbacks that WebClient fires: onLoadFailed when a page finishes, and onCodeSent when an
     * error is received.
     */
    public interface WebPageListener {

        void onLoadFailed();

        void onCodeSent();

    }

    private class WebClient extends WebViewClient {

        // Links inside static HTML content are opened outside the WebView
        private boolean handleUrl(String url) {
            // In URL mode this always returns false, so the WebView follows every link itself.
            if (hasHtmlContent()) {
                Intent intent;

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } else if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    // The mailto link becomes a send intent carrying only the recipient; the
                    // message/rfc822 type limits the choice to email apps.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    intent.setType("message/rfc822");
                } else {
                    // Any other scheme returns false, so the WebView tries to load it.
                    return false;
                }

                startActivity(intent);

                // Returning true stops the WebView from loading the link itself.
                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (listener != null) {
                // This runs once for each page that finishes loading, whatever its outcome.
                listener.onLoadFailed();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if(listener != null){
                // This overload is also called for failed subresources, so one page can trigger
                // onCodeSent several times.
                listener.onCodeSent();
            }
        }

        /**
         * On API 24 and above this request-based overload is used; both overloads send the URL to
         * handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // On older API levels the string overload is used instead.
            return handleUrl(url);
        }

    }

}
