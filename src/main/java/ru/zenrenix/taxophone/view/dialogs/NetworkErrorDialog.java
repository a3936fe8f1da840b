/*
 * Full-width custom error dialog with up to four actions, each reported through
 * NetworkErrorListener. Callers set the listener and the two visibility flags before the view is
 * created, because bindClicks reads the flags only once, in onCreateView. Try again and exit are
 * always wired. Call and choose-another are wired and made visible only when their flag is true.
 * Only try again dismisses the dialog itself; the other actions leave closing to the listener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class NetworkErrorDialog extends BaseDialogFragment {

    private NetworkErrorListener listener;

    /**
     * Both default to false. When a flag is false its button keeps whatever visibility the layout
     * gives it and gets no click listener.
     */
    private boolean chooseVtmVisible;
    private boolean callVisible;

    private TextView tryAgainButton;
    private TextView callButton;
    private TextView chooseVtmButton;
    private TextView exitButton;

    public void setListener(NetworkErrorListener listener) {
        this.listener = listener;
    }

    public void setChooseVtmVisible(boolean chooseVtmVisible) {
        this.chooseVtmVisible = chooseVtmVisible;
    }

    public void setCallVisible(boolean callVisible) {
        this.callVisible = callVisible;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested right after the dialog is built. A window feature
        // cannot be requested once content is set, and the fragment attaches its view later.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_network_error_custom, container, true);

        findViews(dialogView);
        bindClicks();

        return dialogView;
    }

    private void findViews(View dialogView) {
        tryAgainButton = dialogView.findViewById(R.id.dialog_network_error_try_again);
        callButton = dialogView.findViewById(R.id.dialog_network_error_call);
        chooseVtmButton = dialogView.findViewById(R.id.dialog_network_error_choose_another_vtm);
        exitButton = dialogView.findViewById(R.id.dialog_network_error_exit);
    }

    /**
     * Visibility and click binding happen together, so a button made visible always has a handler.
     */
    private void bindClicks() {
        tryAgainButton.setOnClickListener(this::onTryAgainClick);

        if (callVisible) {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(this::onCallClick);
        }

        exitButton.setOnClickListener(this::onExitClick);

        if (chooseVtmVisible) {
            chooseVtmButton.setVisibility(View.VISIBLE);
            chooseVtmButton.setOnClickListener(this::onChooseVtmClick);
        }
    }

    /**
     * Notifies the listener first and then dismisses, so the listener runs while the dialog is
     * still attached.
     */
    private void onTryAgainClick(View view) {
        if (listener != null) {
            listener.onTryAgain();
        }
        dismiss();
    }

    /**
     * Unlike try again, this handler and the exit and choose-another ones do not dismiss, so the
     * dialog stays up unless the listener closes it.
     */
    private void onCallClick(View view) {
        if (listener != null) {
            listener.onCall();
        }
    }

    private void onExitClick(View view) {
        if (listener != null) {
            listener.onExit();
        }
    }

    private void onChooseVtmClick(View view) {
        if (listener != null) {
            listener.onChooseAnotherVtm();
        }
    }

    /**
     * DialogFragment.onStart shows the dialog, so the window exists here. Its width is then
     * stretched to the screen while its height wraps the content. Either early return leaves the
     * default size.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public interface NetworkErrorListener {
        void onTryAgain();

        void onCall();

        void onChooseAnotherVtm();

        void onExit();
    }
}
