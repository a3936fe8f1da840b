/*
 * Sign-in start screen that collects a name, a masked phone number and, for unregistered users, an
 * email, and reports each edit to an AuthStartListener. onViewCreated binds the views, fills name
 * and phone from AuthManager, and sets up the privacy checkbox. It then calls loadProfile, which
 * ends in updateFields, so the email views are configured last. When privacy acceptance is
 * required, a WebFragment policy page is shown in a child container on every resume. Its
 * onLoadFailed callback reveals the checkbox.
 */
package ru.zenrenix.taxophone.view.crew;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.transition.TransitionManager;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.auth.core.MaskSymbols;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class AuthStartFragment extends ScreenFragment implements WebFragment.WebPageListener {

    /**
     * Read at setup and on every edit; it must be set before onViewCreated or the checkbox
     * listener is never installed.
     */
    private AuthStartListener listener;

    private EditText nameInput;
    private EditText phoneInput;
    private EditText emailInput;
    private TextView emailHintView;
    private TextView emptyEmailHintView;
    private CheckBox privacyCheckBox;

    /**
     * Holds the client-list subscription so onStop can cancel it before its callbacks touch views
     * of a stopped screen.
     */
    private io.reactivex.disposables.Disposable disposable;

    /**
     * Only an unregistered user who holds a token waits for the client list before updateFields
     * runs. Success and failure both end in updateFields, so the email views are configured either
     * way.
     */
    private void loadProfile(){
        if (AuthManager.getInstance().isRegistered()){
            updateFields();
        }
        else if (AuthManager.getInstance().hasAuthToken()){
            disposable = ClientRepository.getInstance().loadClients()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onProfileLoaded, this::onProfileError);
        }
        else{
            updateFields();
        }
    }

    private void showPolicyFragment(WebFragment fragment){
        FragmentTransaction trs = getChildFragmentManager().beginTransaction();
        // Replacing, not adding, keeps one policy page in the container even though onResume
        // builds a new fragment each time.
        trs.replace(R.id.privacy_policy_message, fragment);
        // commitNow applies the swap synchronously instead of queueing it.
        trs.commitNow();
    }

    private void showPrivacyPolicy(){
        WebFragment fragment = new WebFragment();
        fragment.setListener(this);
        showPolicyFragment(fragment);
    }

    @Override
    public void onLoadFailed() {
        // A failed policy page still shows the checkbox, so acceptance can still be given.
        privacyCheckBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCodeSent() {
    }

    public interface AuthStartListener{
        void onNameChanged(String name);

        void onPrivacyChanged(boolean isChecked);

        void onPhoneChanged(String phone);

        void onEmailChanged(String email);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_start, container, false);
    }

    private void onProfileError(Throwable throwable) throws Exception{
        AppLogger.getInstance().logException(throwable);
        updateFields();
    }

    private void onPrivacyChecked(CompoundButton button, boolean isChecked){
        listener.onPrivacyChanged(isChecked);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isPrivacyRequired()){
            showPrivacyPolicy();
        }
    }

    @Override
    public void onStop() {
        if (disposable != null){
            // If the load is still running, neither result callback fires and updateFields is
            // skipped for that load.
            disposable.dispose();
        }
        super.onStop();
    }

    private void setupViews(){
        setupNameField();
        setupPhoneField();
    }

    private void setPhoneText(String phone){
        if (phone == null){
            return;
        }
        // Keeps the mask only up to its first opening parenthesis, so a mask like "AB (CD) EF"
        // shows as "AB (", and the cursor goes to the end.
        String phoneText = phone.replaceAll("\\(.*", "\\(");
        phoneInput.setText(phoneText);
        phoneInput.setSelection(phoneInput.getText().toString().length());
        // A null mask leaves the field untouched.
        phoneInput.setHintTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.black));
    }

    private void applyPhoneMask(String phone){
        ru.tinkoff.decoro.slots.Slot[] slots;
        // A null mask falls back to decoro's built-in Russian phone slots. Otherwise the mask's
        // hash symbols become underscores, which the underscore slots parser treats as digit
        // positions.
        if (phone == null){
            slots = ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER;
        }
        else{
            slots = new ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser().parseSlots(
                    phone.replace(MaskSymbols.HASH_SIGN, MaskSymbols.UNDERSCORE)
            );
        }
        // A terminated mask accepts no input past its last slot.
        ru.tinkoff.decoro.watchers.FormatWatcher mask = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots));
        mask.installOn(phoneInput);
        mask.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher maskFilledStatus, String extractedValue) {
                // When no digits remain, the prefix is written back so the field never ends up
                // blank.
                if (TextUtils.isEmpty(extractedValue)){
                    setPhoneText(phone);
                }
                if (listener != null){
                    // The listener receives the extracted value rather than the formatted text.
                    listener.onPhoneChanged(extractedValue);
                }
            }

            @Override
            public boolean beforeFormatting(String maskFilled, String extractedValue) {
                return false;
            }
        });
    }

    private void setupNameField(){
        setNameHint();
        String lastEnteredName = AuthManager.getInstance().getUserName();
        // The stored name is reported by hand because it is set before the watcher is attached, so
        // the watcher never sees it.
        if (!TextUtils.isEmpty(lastEnteredName)){
            nameInput.setText(lastEnteredName);
            if (listener != null){
                listener.onNameChanged(lastEnteredName);
            }
        }
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null){
                    // Names are reported trimmed, so trailing spaces never reach the listener.
                    listener.onNameChanged(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void onProfileLoaded(List profile) throws Exception{
        updateFields();
    }

    private void setupPhoneField(){
        String lastLogin = AuthManager.getInstance().getLogin();
        String phoneMask = AuthManager.getInstance().getPhoneMask();
        // The mask goes on before any text is set, so a restored login is formatted by it.
        applyPhoneMask(phoneMask);
        if (!TextUtils.isEmpty(lastLogin)){
            phoneInput.setText(lastLogin);
            phoneInput.setSelection(phoneInput.getText().toString().length());
            if (listener != null){
                // Reports the raw stored login, because nothing else tells the listener about the
                // prefilled value.
                listener.onPhoneChanged(lastLogin);
            }
        }
        else{
            // With no stored login, the field starts with the mask prefix instead.
            setPhoneText(phoneMask);
        }
        updatePhoneImeOptions();
    }

    private void updatePhoneImeOptions(){
        boolean isRegistered = AuthManager.getInstance().isRegistered();
        // Registered users have no email field after the phone, so the keyboard offers Done.
        // Otherwise Next moves on to email.
        if (isRegistered){
            phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        else{
            phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    private void setupEmailField(){
        boolean isRegistered = AuthManager.getInstance().isRegistered();
        if (isRegistered){
            emailInput.setVisibility(View.GONE);
        }
        else{
            emailInput.addTextChangedListener(createEmailWatcher());
            // The field is prefilled from the client repository's selected client name, which is
            // why loadProfile may fetch clients first.
            String lastEmail = ClientRepository.getInstance().getSelectedClientName();
            if (!TextUtils.isEmpty(lastEmail)){
                emailInput.setText(lastEmail);
            }

            emailInput.setVisibility(View.VISIBLE);
            setEmailHint();
        }
    }

    private void setEmptyEmailHintVisible(boolean isVisible){
        // The hint's parent must be a ViewGroup; the delayed transition animates the show and
        // hide.
        ViewGroup root = (ViewGroup)emptyEmailHintView.getParent();
        TransitionManager.beginDelayedTransition(root);
        emptyEmailHintView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setupEmailHint(){
        boolean isRegistered = AuthManager.getInstance().isRegistered();
        if (isRegistered){
            emailHintView.setVisibility(View.GONE);
        }
        else{
            emailHintView.setVisibility(View.VISIBLE);
            setEmailDescription();
        }
    }

    private void setupEmailRequirement(){
        AuthManager manager = AuthManager.getInstance();
        // The email is demanded only when the user is neither registered nor has a password. An
        // email that is blank or only whitespace shows the required hint.
        boolean isNoAuth = !manager.isRegistered() && !manager.isPasswordSet();
        if (isNoAuth){
            setEmailRequiredHint();
            boolean isEmptyEmail = TextUtils.isEmpty(emailInput.getText().toString().trim());
            setEmptyEmailHintVisible(isEmptyEmail);
        }
        else{
            emptyEmailHintView.setVisibility(View.GONE);
        }
    }

    /**
     * The order is fixed: the field is set up first so setupEmailRequirement reads its prefilled
     * text.
     */
    private void updateFields(){
        setupEmailField();
        setupEmailHint();
        setupEmailRequirement();
    }

    private void setPrivacyVisibility(boolean visible){
        privacyCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupPrivacyCheckbox(){
        // With no listener at this point, checkbox changes are never reported.
        if (listener != null){
            privacyCheckBox.setOnCheckedChangeListener(this::onPrivacyChecked);
        }
    }

    private boolean isPrivacyRequired(){
        AuthManager manager = AuthManager.getInstance();
        // Acceptance is needed when there is no token, or when the code has changed even though a
        // token exists.
        return !manager.hasAuthToken() || manager.isCodeChanged();
    }

    private void updatePrivacyVisibility(){
        setPrivacyVisibility(isPrivacyRequired());
    }

    private TextWatcher createEmailWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Email is reported untrimmed, unlike the name, while the empty hint judges the
                // trimmed text.
                if (listener != null){
                    listener.onEmailChanged(s.toString());
                }
                setEmptyEmailHintVisible(TextUtils.isEmpty(s.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private void setNameHint(){
        if (nameInput != null){
            nameInput.setHint(R.string.fragment_auth_start_edit_how_to_contacte_hint);
        }
    }

    private void setEmailHint(){
        if (emailInput != null){
            emailInput.setHint(R.string.fragment_auth_start_edit_email_hint);
        }
    }

    private void setEmailDescription(){
        if (emailHintView != null){
            emailHintView.setText(R.string.fragment_auth_start_edit_email_desc);
        }
    }

    private void setEmailRequiredHint(){
        if (emptyEmailHintView != null){
            emptyEmailHintView.setText(R.string.fragment_auth_start_edit_email_required_hint);
        }
    }

    public void setListener(AuthStartListener listener){
        this.listener = listener;
    }

    /**
     * Only valid after onViewCreated has bound the views; earlier they are null.
     */
    public void setFieldsEnabled(boolean enabled){
        nameInput.setEnabled(enabled);
        phoneInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        privacyCheckBox.setEnabled(enabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameInput = view.findViewById(R.id.auth_start_edit_name);
        phoneInput = view.findViewById(R.id.auth_start_edit_phone);
        emailInput = view.findViewById(R.id.auth_start_edit_email);
        emailHintView = view.findViewById(R.id.auth_start_edit_email_hint);
        emptyEmailHintView = view.findViewById(R.id.auth_start_empty_email_hint);

        // Runs after the input views are bound, since the name and phone setup write into them.
        setupViews();

        privacyCheckBox = view.findViewById(R.id.privacy_message_accept);
        privacyCheckBox.setText(R.string.privacy_policy_title);
        setupPrivacyCheckbox();
        updatePrivacyVisibility();
        // Comes last because updateFields needs the email views and the listener wiring already in
        // place.
        loadProfile();
    }
}
