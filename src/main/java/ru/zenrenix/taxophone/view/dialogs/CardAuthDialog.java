/*
 * Shows a dialog with a custom layout where the user types a code, and reports either the typed
 * text or a cancellation to a Listener supplied through setListener. onCreateView inflates the
 * layout, finds the input and the two button views, then wires the buttons. Each button calls the
 * listener first and dismisses the dialog afterwards, so setListener has to be called before
 * either button can be pressed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class CardAuthDialog extends BaseDialogFragment {

    /**
     * Must be set before any button is clicked, because both click handlers call it without a null
     * check.
     */
    private CardAuthDialog.Listener listener;
    private TextView okButton;
    private TextView cancelButton;
    private EditText codeInput;

    private void setUpClickListeners() {
        okButton.setOnClickListener((view) -> onOkClicked(view));
        cancelButton.setOnClickListener((view) -> onCancelClicked(view));
    }

    private void onCancelClicked(View view) {
        listener.onCancelled();
        getDialog().dismiss();
    }

    private void onOkClicked(View view) {
        // The text is passed on exactly as typed, so an empty field arrives as an empty string.
        listener.onCodeEntered(codeInput.getText().toString());
        getDialog().dismiss();
    }

    public void setListener(CardAuthDialog.Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, container, true);
        // Asked for while the view is being created, so the dialog window shows only the inflated
        // layout, with no title bar above it.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        codeInput = view.findViewById(R.id.card_auth_code);
        okButton = view.findViewById(R.id.card_auth_ok);
        cancelButton = view.findViewById(R.id.card_auth_cancel);

        // Runs only after all three views have been found, because the handlers it installs use
        // okButton, cancelButton and codeInput.
        setUpClickListeners();

        return view;
    }

    public interface Listener {
        void onCodeEntered(String code);
        void onCancelled();
    }

}
