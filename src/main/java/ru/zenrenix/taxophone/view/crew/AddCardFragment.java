/*
 * Card entry screen with four inputs (number, owner, expiry and security code), each reporting its
 * current value to one AddCardListener as the user types. Views are looked up in onViewCreated and
 * then wired: number and expiry get digit masks whose callbacks pass the unformatted value, while
 * owner and code use plain text watchers. Pressing the keyboard's done action on the code field
 * reports completion. The listener must be set before input starts, since the callbacks call it
 * without a null check.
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
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class AddCardFragment extends ScreenFragment {

    private AddCardListener listener;

    private EditText numberInput;
    private EditText ownerInput;
    private EditText expiryInput;
    private EditText cvvInput;


    public interface AddCardListener{
        void onNumberChanged(String number);

        void onOwnerChanged(String owner);

        void onExpiryChanged(String expiration);

        void onCvvChanged(String cvv);

        void onDone();
    }

    /**
     * Handles only IME_ACTION_DONE; other actions return false so the field applies its default
     * behaviour.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        if (actionId == EditorInfo.IME_ACTION_DONE){
            listener.onDone();
            return true;
        }
        return false;
    }

    private void setupViews(){
        setupNumberField();
        setupOwnerField();
        setupExpiryField();
        setupCvvField();
    }

    private void setupNumberField(){
        numberInput.setHint("____-____-____-____");
        // Each underscore becomes a digit slot and the dashes stay as fixed separators, giving
        // sixteen digits in four groups.
        ru.tinkoff.decoro.slots.Slot[] slots = new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots("____-____-____-____");
        // A terminated mask stops accepting input once its last slot is filled, so typing past
        // sixteen digits has no effect.
        ru.tinkoff.decoro.watchers.FormatWatcher mask = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots));
        mask.installOn(numberInput);
        mask.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher maskFilledStatus, String extractedValue) {
                // extractedValue is the text without the mask's separators, so a field showing
                // 1234-5678 reports 12345678.
                listener.onNumberChanged(extractedValue);
            }

            @Override
            public boolean beforeFormatting(String maskFilled, String extractedValue) {
                // Returning false lets the mask format the text as usual.
                return false;
            }
        });
    }

    private void setupOwnerField(){
        setOwnerHint();
        ownerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The raw text is passed untrimmed on every change, including deletions that empty
                // the field.
                listener.onOwnerChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupExpiryField(){
        expiryInput.setHint("__/__");
        // Same terminated digit mask as the number field, here four digits split by a slash, so
        // typing 1225 shows 12/25 and reports 1225.
        ru.tinkoff.decoro.slots.Slot[] slots = new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots("__/__");
        ru.tinkoff.decoro.watchers.FormatWatcher mask = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots));
        mask.installOn(expiryInput);
        mask.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher maskFilledStatus, String extractedValue) {
                listener.onExpiryChanged(extractedValue);
            }

            @Override
            public boolean beforeFormatting(String maskFilled, String extractedValue) {
                return false;
            }
        });
    }

    private void setupCvvField(){
        cvvInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.onCvvChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Only the code field, the last of the four, completes the form from the keyboard.
        cvvInput.setOnEditorActionListener(this::onEditorAction);
    }

    public void setOwnerHint(){
        // The null check lets this run before onViewCreated has looked the field up; it then does
        // nothing.
        if (ownerInput != null){
            ownerInput.setHint(R.string.fragment_add_card_owner_hint);
        }
    }

    public void setListener(AddCardListener listener){
        this.listener = listener;
    }

    /**
     * Must be called only after onViewCreated, since the fields are null until then.
     */
    public void setFieldsEnabled(boolean enabled){
        numberInput.setEnabled(enabled);
        ownerInput.setEnabled(enabled);
        expiryInput.setEnabled(enabled);
        cvvInput.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        numberInput = view.findViewById(R.id.add_card_number_edit);
        ownerInput = view.findViewById(R.id.add_card_owner_edit);
        expiryInput = view.findViewById(R.id.add_card_expiration_edit);
        cvvInput = view.findViewById(R.id.add_card_cvv_edit);
        // Setup must follow the lookups, because every setup method uses these fields.
        setupViews();
    }
}
