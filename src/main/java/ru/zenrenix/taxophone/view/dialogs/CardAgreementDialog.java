/*
 * Hosts a custom agreement view in which the confirm view stays disabled until two things happen:
 * a string loads asynchronously from SessionManager.loadServerAddress, and the checkbox is ticked.
 * onCreateView inflates the layout, binds the views, installs listeners with every control
 * disabled, then starts the load. onUrlLoaded turns the controls on once a non-empty value
 * arrives. That value decides what the link does: one starting with http opens through an
 * ACTION_VIEW intent, anything else starts AgreementActivity. Confirm calls onAgree only with the
 * box ticked, cancel calls onDecline, and the pending load is disposed when the dialog is
 * dismissed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class CardAgreementDialog extends BaseDialogFragment {

    private AppCompatCheckBox checkBox;
    private TextView promptView;
    private TextView linkView;
    private TextView titleView;
    private View cancelView;
    /**
     * Holds the trimmed value from loadServerAddress and stays null until a load succeeds; the
     * link, prompt and open handlers check it before acting.
     */
    private String url;
    /**
     * Kept so that onDismiss can dispose a load still in flight, which stops onUrlLoaded or
     * onLoadError from running after dismissal.
     */
    private Disposable loadDisposable;
    private CardAgreementListener listener;

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                onCheckedChanged(buttonView, isChecked));
        // Every control starts disabled and the link starts grey; only a successful non-empty load
        // enables them.
        checkBox.setEnabled(false);

        linkView.setText(SessionManager.getInstance().getCurrencyCode());
        setLinkColor(R.color.disabled_marker_color);
        // A touch listener is used so the underline can show while the finger is down and be
        // removed on release.
        linkView.setOnTouchListener((v, event) -> onLinkTouch(v, event));
        setOkEnabled(false);

        titleView.setOnClickListener(view -> onAgreeClick(view));
        titleView.setEnabled(false);

        cancelView.setOnClickListener(view -> onCancelClick(view));

        promptView.setEnabled(false);
        promptView.setOnClickListener(view -> onPromptClick(view));
    }

    private void setLinkColor(int color) {
        this.linkView.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    private void bindViews(View rootView) {
        this.checkBox = rootView.findViewById(R.id.card_agreement_check);
        promptView = rootView.findViewById(R.id.card_agreement_prompt);
        linkView = rootView.findViewById(R.id.card_agreement_link);
        titleView = rootView.findViewById(R.id.card_agreement_ok);
        cancelView = rootView.findViewById(R.id.card_agreement_cancel);
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setOkEnabled(isChecked);
    }

    /**
     * An empty or null result leaves every control disabled, so the user can still cancel but
     * never agree.
     */
    private void onUrlLoaded(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.url = url.trim();
            this.titleView.setEnabled(true);
            checkBox.setEnabled(true);
            this.promptView.setEnabled(true);

            // For a value not starting with http, the untrimmed string is passed to
            // SessionManager.setOrderId, and the link later opens AgreementActivity instead.
            if (!this.url.startsWith("http")) {
                SessionManager.getInstance().setOrderId(url);
            }

            setLinkColor(R.color.hyperlink_color);
        }
    }

    private void onLoadError(Throwable error) {
        AppLogger.getInstance().logException(error);

        showLoadError();
    }

    private void setOkEnabled(boolean isEnabled) {
        if (isEnabled) {
            titleView.setEnabled(true);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            titleView.setEnabled(false);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    /**
     * Returns true for every event, consuming the whole gesture. ACTION_DOWN underlines an http
     * link, and ACTION_UP removes the underline and calls openLink. Before a successful load, each
     * event of the gesture, whether down, move or up, shows the error toast.
     */
    private boolean onLinkTouch(View view, MotionEvent event) {
        if (!TextUtils.isEmpty(url)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (url.startsWith("http")) {
                    linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (url.startsWith("http")) {
                    linkView.setPaintFlags(linkView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }

                openLink();
            }
        } else {
            showLoadError();
        }

        return true;
    }

    /**
     * The work runs on the io scheduler and results arrive on the main thread, because onUrlLoaded
     * and onLoadError both change views.
     */
    private void loadUrl() {
        loadDisposable = SessionManager.getInstance().loadServerAddress()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUrlLoaded, this::onLoadError);
    }

    /**
     * Tapping the prompt text toggles the checkbox, but only after the value has loaded.
     */
    private void onPromptClick(View view) {
        if (!TextUtils.isEmpty(url)) {
            checkBox.setChecked(!checkBox.isChecked());
            setOkEnabled(checkBox.isChecked());
        }
    }

    private void openLink() {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                // If startActivity throws, for example because no app handles the view intent, the
                // link is greyed again and the error toast is shown.
                try {
                    // The visited colour is set before launching, so a failure has to undo it in
                    // the catch.
                    setLinkColor(R.color.hyperlink_visited_color);
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    setLinkColor(R.color.disabled_marker_color);

                    showLoadError();
                }
            } else {
                AgreementActivity.start(getContext());
            }
        } else {
            showLoadError();
        }
    }

    /**
     * Declining always dismisses, even when no listener is set.
     */
    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onDecline();
        }

        getDialog().dismiss();
    }

    private void showLoadError() {
        Toast.makeText(getContext(), R.string.activity_agreement_error, Toast.LENGTH_SHORT).show();
    }

    private void onAgreeClick(View view) {
        // This needs both a listener and a ticked box; otherwise the tap does nothing and the
        // dialog stays open.
        if (this.listener != null && checkBox.isChecked()) {
            this.listener.onAgree();

            getDialog().dismiss();
        }
    }

    public void setListener(CardAgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the container rather than the layout's own root;
        // findViewById still finds the children through it.
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_card_agreement, container, true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        bindViews(rootView);
        bindListeners();
        // The load starts last, after every view that onUrlLoaded will enable has been bound and
        // disabled.
        loadUrl();

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This stays null if onCreateView never ran, for example when the dialog is dismissed
        // before its view is created.
        if (this.loadDisposable != null) {
            this.loadDisposable.dispose();
        }
        super.onDismiss(dialog);
    }

    public interface CardAgreementListener {

        void onAgree();

        void onDecline();
    }
}
