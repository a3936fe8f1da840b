/*
 * A compound view that lets the user type or pick a phone number to dial, formatted live by a mask
 * that AuthManager supplies. initViews inflates the layout, installs the mask watcher and the
 * keyboard Done handler. refreshViews then wires the buttons and the focus tint, and restores the
 * saved number from OrderManager or pre-fills the mask prefix. Each formatted change runs the
 * watcher callback, which normalizes the text into phoneNumber and switches between empty, correct
 * and error hints; getPhoneNumber reads that field back. The contacts button opens the system
 * picker, or first asks for the contacts permission through the host PermissionsActivity, keeping
 * that subscription in the shared disposable field.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.auth.core.MaskSymbols;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;
import ru.tinkoff.decoro.MaskImpl;

public class PhoneToDialView extends BaseView {
    private TextView otherNumberDesc;
    private TextInputLayout phoneLayout;
    private TextInputEditText phoneInput;
    private ImageButton clearButton;
    private ImageButton contactsButton;
    /**
     * Latest normalized number, written by the formatter callback on every change and read back by
     * getPhoneNumber.
     */
    private String phoneNumber;

    private DoneListener listener;
    /**
     * Subscription to the contacts-permission request, set by ContactPicker and released by
     * disposeRequest after detach.
     */
    private Disposable disposable;

    public PhoneToDialView(Context context) {
        super(context);
        // Every constructor only inflates and installs the formatter; click listeners and the
        // restored text come later, in refreshViews.
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void setupFocusIcon(EditText editText, ImageButton image) {
        if (editText == null || image == null) {
            return;
        }

        image.setImageResource(R.drawable.ic_contacts_phone);

        // Replaces any earlier focus listener on the field, so the contacts icon is re-tinted on
        // each focus change.
        editText.setOnFocusChangeListener((v, hasFocus) -> updateIconTint(image, v, hasFocus));
    }

    private static void updateIconTint(ImageButton button, View v, boolean hasFocus) {
        // Builds a fresh tinted drawable each time: accent colour while the field has focus, the
        // disabled-text colour otherwise.
        Drawable icon = DrawableUtils.getTintedDrawable(R.drawable.ic_contacts_phone,
                hasFocus ? R.color.accent : R.color.accent_button_disabled_text_color);
        button.setImageDrawable(icon);
    }

    /**
     * Показываем ошибку ввода номера
     */
    @SuppressLint("StringFormatInvalid")
    private void showError(String text) {
        Context context = getContext();

        if (phoneLayout != null) {
            // Helper text is switched off before the error is enabled, so only the error line
            // shows under the field.
            phoneLayout.setHelperTextEnabled(false);
            phoneLayout.setHelperText(null);
            phoneLayout.setErrorEnabled(true);
            // The error string is formatted with the count AuthManager computes from the formatted
            // text.
            int extraDigitsCount = AuthManager.getInstance().getExtraDigitsCount(text);
            phoneLayout.setError(context.getString(R.string.phone_to_dial_error_hint, extraDigitsCount));
        }
    }

    /**
     * Обработка нажатия кнопки "Готово" на клавиатуре - оповещаем слушателя, если он есть.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true marks Done as handled even when no listener is set; other actions return
        // false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onDone();
            }
            return true;
        }
        return false;
    }

    private void onContactsClick(View v) {
        requestContactPick();
    }

    private void initViews() {
        // Inflated with attachToRoot false and then added by hand, so rootView is the layout root
        // rather than this view.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_phone_to_dial_view, this, false);
        addView(rootView);

        otherNumberDesc = rootView.findViewById(R.id.other_number_desc);
        phoneLayout = rootView.findViewById(R.id.other_number_layout);
        phoneInput = rootView.findViewById(R.id.other_number);
        clearButton = rootView.findViewById(R.id.clear_phone);
        contactsButton = rootView.findViewById(R.id.choose_contacts_phone);

        // The formatter needs phoneInput to be found first; because it is installed before any
        // text is restored, restored numbers also pass through the mask and its callback.
        setupFormatter();
        setupEditorAction();
    }

    private void onClearClick(View v) {
        clearSavedNumber();
    }

    private void setupFormatter() {
        createFormatter().installOn(phoneInput);
    }

    /**
     * Восстанавливаем ранее введённый номер телефона, иначе заполняем поле значением по умолчанию
     */
    private void restoreSavedNumber() {
        String phoneToDial = OrderManager.getInstance().getPhoneToDial();

        if (!TextUtils.isEmpty(phoneToDial)) {
            phoneInput.setText(phoneToDial);
        } else {
            fillDefaultNumber();
        }
    }

    private MaskFormatWatcher createFormatter() {
        final String phoneMask = AuthManager.getInstance().getPhoneMask();

        // With no server mask, the library's predefined Russian phone slots are used; otherwise
        // each HASH_SIGN is turned into UNDERSCORE so the underscore parser reads it as an input
        // slot.
        ru.tinkoff.decoro.slots.Slot[] mask = phoneMask == null ?
                ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER :
                new ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser()
                        .parseSlots(phoneMask.replace(MaskSymbols.HASH_SIGN, MaskSymbols.UNDERSCORE));

        // A terminated mask stops taking input once every slot is filled.
        final MaskFormatWatcher phoneFormatter = new MaskFormatWatcher(MaskImpl.createTerminated(mask));

        final AuthManager authManager = AuthManager.getInstance();

        phoneFormatter.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher watcher, String formatted) {
                final String curNumber = authManager.normalizePhone(formatted.trim());

                String defaultMask = authManager.getPhonePrefix();
                String mask = authManager.getPhoneMask();

                // Hints change only when both the formatted text and the server mask are
                // non-empty, but phoneNumber below is updated on every call.
                if (!TextUtils.isEmpty(formatted) && !TextUtils.isEmpty(mask)) {
                    // Text equal to the prefix means nothing was typed beyond it, which shows the
                    // empty hint instead of a validity check.
                    if (formatted.equals(defaultMask)) {
                        showEmptyHint();
                    } else if (authManager.isValidPhone(curNumber)) {
                        showCorrectHint();
                    } else {
                        showError(formatted);
                    }
                }

                phoneNumber = curNumber;
            }

            @Override
            public boolean beforeFormatting(String text, String char_) {
                return false;
            }
        });

        return phoneFormatter;
    }

    /**
     * По-умолчанию заполняем поле телефонного номера началом маски (до открывающей скобки)
     */
    private void fillDefaultNumber() {
        if (phoneInput != null) {
            String phoneMask = AuthManager.getInstance().getPhonePrefix();

            if (phoneMask != null) {
                // Cuts everything from the first opening bracket and puts the bracket back, e.g.
                // "+7 (999)" becomes "+7 (".
                phoneMask = phoneMask.replaceAll("\\(.*", "\\(");

                if (phoneInput != null) {
                    phoneInput.setText(phoneMask);
                    phoneInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
            }
        }
    }

    private void showEmptyHint() {
        Context context = getContext();

        if (phoneLayout != null) {
            phoneLayout.setHelperTextEnabled(true);
            phoneLayout.setHelperText(context.getString(R.string.phone_to_dial_empty_hint));
            phoneLayout.setHelperTextColor(context.getResources().getColorStateList(R.color.secondary_accent_color));
        }
    }

    private void showCorrectHint() {
        Context context = getContext();

        if (phoneLayout != null) {
            phoneLayout.setErrorEnabled(false);
            phoneLayout.setError(null);
            phoneLayout.setHelperTextEnabled(true);
            phoneLayout.setHelperText(context.getString(R.string.phone_to_dial_number_correct_hint));
            phoneLayout.setHelperTextColor(context.getResources().getColorStateList(R.color.secondary_accent_color));
        }
    }

    private void clearSavedNumber() {
        // The stored value is cleared first so a later restoreSavedNumber also falls back to the
        // prefix.
        OrderManager.getInstance().setPhoneToDial(null);

        if (phoneInput != null) {
            fillDefaultNumber();
        }
    }

    /**
     * Открываем выбор телефона из контактов, если есть разрешение на чтение контактов.
     * Если разрешения нет - запрашиваем его.
     */
    private void requestContactPick() {
        // Without permission, ContactPicker asks for it; on a grant it calls this method again,
        // which then takes the picker branch.
        if (!hasContactsPermission()) {
            new ContactPicker().subscribeForPermission();
        } else {
            Context context = getContext();
            Intent contacts = new Intent(Intent.ACTION_PICK);
            contacts.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            ((AppCompatActivity) context).startActivityForResult(contacts, 422);
        }
    }

    private boolean hasContactsPermission() {
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int permissionState = getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void restoreSoftInputMode() {
        Context context = getContext();

        if (context instanceof AppCompatActivity) {
            Window window = ((AppCompatActivity) context).getWindow();
            // Puts back ADJUST_PAN on detach, undoing the ADJUST_NOTHING set while the view is
            // shown.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void adjustSoftInputMode() {
        Context context = getContext();

        if (context instanceof AppCompatActivity) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void setupEditorAction() {
        phoneInput.setOnEditorActionListener(PhoneToDialView.this::onEditorAction);
    }

    private void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void refreshViews() {
        // Focus is requested and the soft-input mode set before the number is restored and the
        // keyboard shown; restoring the number fires the formatter callback, which sets the first
        // hint.
        otherNumberDesc.setText(R.string.menu_select_other_phone_desc);
        clearButton.setOnClickListener(this::onClearClick);
        contactsButton.setOnClickListener(this::onContactsClick);
        setupFocusIcon(phoneInput, contactsButton);
        phoneInput.requestFocus();
        adjustSoftInputMode();
        restoreSavedNumber();
        showKeyboard();
    }

    public void refresh() {
        // Reloads only the number, without rewiring listeners or the keyboard.
        restoreSavedNumber();
    }

    public String getPhoneNumber() {
        AuthManager authManager = AuthManager.getInstance();

        phoneNumber = authManager.normalizePhone(phoneNumber.trim());
        // Brackets are removed from the prefix and the result trimmed, e.g. "+7 (" gives "+7". A
        // number still equal to that means only the prefix is present, so null is returned.
        String defaultMask = authManager.getPhonePrefix()
                .replaceAll("\\(", "")
                .trim();

        /**
         * Если у нас по прежнему лежит в поле дефолтная маска..
         */
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.equals(defaultMask)) {
            return null;
        }

        return phoneNumber;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposal is posted 1000 ms later rather than done at once, so the permission
        // subscription stays live for that window after detach.
        new Handler().postDelayed(this::disposeRequest, 1000L);
        restoreSoftInputMode();
        super.onDetachedFromWindow();
    }

    public void setListener(DoneListener listener) {
        this.listener = listener;
    }

    /**
     * Shares the outer disposable field; each permission request overwrites it.
     */
    private class ContactPicker {

        private void subscribeForPermission() {
            PermissionsActivity permissionsActivity = getHostActivity();

            if (permissionsActivity == null) {
                return;
            }

            // The request runs on the io scheduler and its result arrives on the main thread,
            // where only a true result reopens the picker.
            disposable = permissionsActivity.requestContactsPermission()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPermissionResult, this::onPermissionError);
        }

        private void onPermissionResult(Boolean allow) throws Exception {
            if (allow) {
                requestContactPick();
            }
        }

        private void onPermissionError(Throwable throwable) throws Exception {
            AppLogger.getInstance().logException(throwable);
        }

        private PermissionsActivity getHostActivity() {
            Context context = getContext();
            // Null when the host is not a PermissionsActivity, in which case no permission request
            // is made.
            return context instanceof PermissionsActivity ? (PermissionsActivity) context : null;
        }
    }

    public interface DoneListener {
        void onDone();
    }
}
