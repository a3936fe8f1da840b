/*
 * Code entry screen for the end of authentication: it shows a description chosen from
 * AuthManager's pending-request state, reports each edit of the code field to an AuthEndListener,
 * and submits automatically once three characters are present or the keyboard's done action fires.
 * Submission calls onDone and then onCodeSent. The field is locked and a progress bar shown while
 * a submission is pending, and both onPause and onResume return the screen to an editable, idle
 * state.
 */
package ru.zenrenix.taxophone.view.crew;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class AuthEndFragment extends ScreenFragment {

    private AuthEndListener listener;

    private TextView descriptionView;
    private EditText codeInput;
    private ProgressBar progressBar;

    public interface AuthEndListener{
        void onCodeChanged(String code);

        void onDone();

        void onCodeSent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_end, container, false);
    }

    private void setupViews(){
        updateDescription();
        setupListeners();
    }


    private boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        if (actionId == EditorInfo.IME_ACTION_DONE){
            // Without a listener the action is not consumed, so false lets the keyboard handle it
            // as usual.
            if (listener != null){
                listener.onDone();
                listener.onCodeSent();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        hideKeyboard(codeInput);
        // Together with onResume this clears the locked look of a pending submission when the
        // screen is left.
        progressBar.setVisibility(View.GONE);
        codeInput.setEnabled(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        codeInput.requestFocus();
        showKeyboard(codeInput);

        progressBar.setVisibility(View.GONE);

        codeInput.setEnabled(true);
    }

    private void setupListeners(){
        watchCodeInput();
        setCodeHint();
        codeInput.setOnEditorActionListener(this::onEditorAction);
    }

    private void watchCodeInput(){
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null){
                    // Runs before afterTextChanged, so the listener has the trimmed code before
                    // any automatic submission.
                    listener.onCodeChanged(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length of the untrimmed text is checked, so the third character submits at
                // once: entering 123 reports onCodeChanged("123"), then onDone and onCodeSent.
                if (s.toString().length() == 3){
                    // Disabling the input stops further edits while the code is pending;
                    // setCodeEnabled or the next onPause or onResume enables it again.
                    codeInput.setEnabled(false);
                    hideKeyboard(codeInput);
                    progressBar.setVisibility(View.VISIBLE);
                    if (listener != null){
                        listener.onDone();
                        listener.onCodeSent();
                    }
                }
            }
        });
    }

    private void setCodeHint(){
        if (codeInput != null){
            codeInput.setHint(R.string.fragment_auth_end_code_hint);
        }
    }

    private void updateDescription(){
        // When AuthManager reports a pending request the call-based description is used, otherwise
        // the default text.
        boolean hasApiCall = AuthManager.getInstance().hasPendingRequest();
        if (descriptionView != null){
            descriptionView.setText(hasApiCall ? R.string.fragment_auth_end_use_call_for_auth_code : R.string.fragment_auth_end_text);
        }
    }

    public void setListener(AuthEndListener listener){
        this.listener = listener;
    }

    /**
     * Must be called after onViewCreated, since codeInput is null before.
     */
    public void setCodeEnabled(boolean enabled){
        codeInput.setEnabled(enabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codeInput = view.findViewById(R.id.auth_end_edit_code);
        descriptionView = view.findViewById(R.id.auth_end_text);
        progressBar = view.findViewById(R.id.auth_progress);
        setupViews();
    }
}
