/*
 * A compound view that edits one order address: a title field with an optional subtitle below it,
 * and an entrance field whose width is set by a ConstraintLayout guideline. Callers pick the data
 * with setAddress or setOrderAddress plus an AddressKind, and refreshViews fills the fields, picks
 * the icon and decides whether the entrance row is shown. Typing and keyboard "done" actions are
 * published through the RxJava subjects. Text set by the code is tagged through setTextWithTag so
 * the watchers can tell it from typing. Focus on the entrance field animates the guideline, and
 * each transition start re-pushes both fields' text.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.transition.AutoTransition;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.cancel.AddressKind;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * View-прослойка для создания одного из адресов заказа, с редактируемым адресом и полем 'подъезд'
 */
public class EditAddressView extends BaseView implements Transition.TransitionListener {

    /**
     * Drives the icon and entrance visibility switch in refreshViews; set together with the data
     * by setAddress or setOrderAddress.
     */
    private AddressKind addressType;

    private View progressBar;

    private ConstraintLayout rootLayout;

    private android.widget.ImageView icon;

    private NonSelectionCustomEditText titleEditText;

    private TextView subtitleView;

    private View bottomDivider;

    private NonSelectionCustomEditText entranceEditText;

    private TextView entranceLabel;

    private View entranceBottomDivider;

    /**
     * Set only through setViewExpanded; focusTitle and focusEntrance open the keyboard only while
     * this is true and the view is on screen.
     */
    private boolean expanded;

    private ImageView clearTitleImage;

    private ImageView clearEntranceImage;

    /**
     * Read by refreshViews, which schedules title focus only when entrance focus is not also
     * pending.
     */
    private boolean titleFocusPending;

    /**
     * When true, refreshViews focuses the entrance field ahead of the title, and
     * updateEntranceVisibility leaves the compact layout to that pending block.
     */
    private boolean entranceFocusPending;

    private Group entranceGroup;

    /**
     * Set by every title text change, tagged or typed, and cleared at the end of refreshViews, so
     * right after a refresh it reports false.
     */
    private boolean titleChanged;

    /**
     * Emits title text on each typed change, and on tagged changes only for a selected street-type
     * address.
     */
    private PublishProcessor<String> addressTitleSubject = PublishProcessor.create();

    private PublishSubject<Address> addressSubmitSubject = PublishSubject.create();

    /**
     * Emits only typed entrance changes; tagged changes skip it.
     */
    private PublishSubject<String> entranceChangeSubject = PublishSubject.create();

    private PublishSubject<String> entranceSubmitSubject = PublishSubject.create();

    /**
     * Mutually exclusive with orderAddress: each setter clears the other, and refreshViews
     * branches on which one is non-null.
     */
    private Address address = null;

    private AddressBeforeCreating orderAddress;

    /**
     * Held false while submitAll fires its own DONE actions, so the editor listeners publish
     * nothing during them.
     */
    private boolean editorActionsEnabled = true;

    /**
     * Kept as fields so resetFields can detach and reattach the same watcher instances.
     */
    private TextWatcher titleWatcher;

    private TextWatcher entranceWatcher;

    public EditAddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Sets each field to empty and back with the non-user tag, so the watchers rerun without
     * publishing typed edits, then picks the entrance label from the fields' current widths.
     */
    @Override
    public void onTransitionStart(Transition transition) {
        resubmitTitle();
        resubmitEntrance();
        updateEntranceLabel();
    }

    /**
     * Only the start of a transition is used; the other callbacks do nothing.
     */
    @Override
    public void onTransitionEnd(Transition transition) {

    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    /**
     * @return Observable для события сабмита адреса после клика по стрелке клавиатуры
     */
    public PublishSubject<Address> getAddressSubmitObservable() {
        return addressSubmitSubject;
    }

    /**
     * @return Получить текст поля адреса
     */
    public String getAddressTitle() {

        // An empty string stands in when the field has no text object.
        if (titleEditText.getText() == null) {
            return "";
        }

        return titleEditText.getText().toString();
    }

    /**
     * @return Observable для события заполнения поля адреса
     */
    public PublishProcessor<String> getAddressTitleObservable() {
        return addressTitleSubject;
    }

    /**
     * Returns the field's current text object rather than a String snapshot.
     */
    public CharSequence getEditAddressText() {
        return titleEditText.getText();
    }

    public PublishSubject<String> getEntranceChangeObservable() {
        return entranceChangeSubject;
    }

    public PublishSubject<String> getEntranceSubmitObservable() {
        return entranceSubmitSubject;
    }

    /**
     * Only stores the data; nothing on screen changes until refreshViews runs.
     */
    public void setAddress(Address address, AddressKind addressType) {
        this.address = address;
        this.addressType = addressType;
        this.orderAddress = null;
    }

    public void setOrderAddress(AddressBeforeCreating orderAddress, AddressKind addressType) {
        this.orderAddress = orderAddress;
        this.addressType = addressType;
        this.address = null;
    }

    public void setTitleFocusPending(boolean focusPending) {
        this.titleFocusPending = focusPending;
    }

    /**
     * Hiding uses GONE for the progress bar but INVISIBLE for the icon, so the icon keeps its
     * space in the layout.
     */
    public void setLoadingState(boolean isLoading, boolean isShowingIcon) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        icon.setVisibility(isShowingIcon ? View.VISIBLE : View.INVISIBLE);
    }

    public void setEntranceFocusPending(boolean focusPending) {
        this.entranceFocusPending = focusPending;
    }

    public boolean hasSelectedAddress() {
        return address != null || orderAddress != null;
    }

    public boolean hasEntranceFocus() {
        return entranceEditText.hasFocus();
    }

    /**
     * Posting defers the focus request until the current message, such as a touch or layout pass,
     * has finished.
     */
    public void focusTitleLater() {
        if (titleEditText == null) {
            return;
        }

        titleEditText.post(() -> focusTitle());
    }

    /**
     * Title runs before entrance because they are posted in that order; with the flag off, only
     * each field's own DONE handling takes effect and no submit is published.
     */
    public void submitAll() {
        titleEditText.post(() -> submitTitle());
        entranceEditText.post(() -> submitEntrance());
    }

    public boolean isTitleChanged() {
        return titleChanged;
    }

    /**
     * The watchers are detached while both fields are emptied, so no empty strings are published
     * and titleChanged and the clear icons stay as they were.
     */
    public void resetFields() {
        entranceEditText.removeTextChangedListener(entranceWatcher);
        titleEditText.removeTextChangedListener(titleWatcher);
        titleEditText.setText("");
        entranceEditText.setText("");
        titleEditText.addTextChangedListener(titleWatcher);
        entranceEditText.addTextChangedListener(entranceWatcher);
    }

    /**
     * The flag wraps a synchronous onEditorAction call, so it is restored before any other code
     * can run.
     */
    private void submitEntrance() {
        editorActionsEnabled = false;
        entranceEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionsEnabled = true;
    }

    private void submitTitle() {
        editorActionsEnabled = false;
        titleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionsEnabled = true;
    }

    /**
     * The guideline goes to 33% here, against 67% in collapseEntrance and showEntranceCompact and
     * 100% in hideEntrance.
     */
    private void expandEntrance() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.setGuidelinePercent(R.id.edit_address_guideline, 0.33f);

        AutoTransition transitionSet = new AutoTransition();
        transitionSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transitionSet.addListener(EditAddressView.this);

        // go is called before applyTo, so the transition records the old layout as its start and
        // animates to the new constraints; this view is registered as the listener, which is what
        // triggers onTransitionStart.
        TransitionManager.go(new Scene(rootLayout), transitionSet);
        set.applyTo(rootLayout);

        entranceBottomDivider.setVisibility(View.VISIBLE);
        bottomDivider.setVisibility(View.INVISIBLE);

        showEntranceLabel();
    }

    /**
     * The reverse of expandEntrance: guideline back to 67%, title divider shown, and the short
     * label.
     */
    public void collapseEntrance() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);

        AutoTransition transitionSet = new AutoTransition();
        transitionSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transitionSet.addListener(EditAddressView.this);

        TransitionManager.go(new Scene(rootLayout), transitionSet);
        set.applyTo(rootLayout);

        entranceBottomDivider.setVisibility(View.INVISIBLE);
        bottomDivider.setVisibility(View.VISIBLE);

        showEntranceLabelShort();
    }

    /**
     * Focus is requested even when the keyboard is not shown, and gaining focus calls
     * expandEntrance through the focus listener.
     */
    private void focusEntrance() {
        if (expanded && isShownOnScreen()) {
            showKeyboard();
        }
        entranceEditText.requestFocus();
    }

    private void focusTitle() {
        if (expanded && isShownOnScreen()) {
            showKeyboard();
        }
        titleEditText.requestFocus();
    }

    /**
     * Sets this view's height to the span the parent assigned, e.g. top 40 and bottom 160 gives
     * 120 px, then asks for another layout pass.
     */
    private void setLayoutHeight(int top, int bottom) {
        ViewGroup.LayoutParams layoutParams = EditAddressView.this.getLayoutParams();
        layoutParams.height = bottom - top;
        EditAddressView.this.setLayoutParams(layoutParams);
        requestLayout();
    }

    /**
     * Applied without a transition, so the change is immediate and onTransitionStart does not
     * fire.
     */
    private void hideEntrance() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.setGuidelinePercent(R.id.edit_address_guideline, 1.0f);
        set.applyTo(rootLayout);
    }

    /**
     * Same 67% position as collapseEntrance, but without animation and without touching the
     * dividers or label.
     */
    private void showEntranceCompact() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);
        set.applyTo(rootLayout);
    }

    /**
     * The label changes only when card payment is allowed; otherwise it keeps whatever text it
     * had, such as the short text set during refreshViews.
     */
    private void showEntranceLabel() {
        if (OrderManager.getInstance().isCardPaymentAllowed()) {
            String entranceLabelText =
                    getContext().getString(R.string.address_editable_entrance) +
                            ", " +
                    getContext().getString(R.string.address_editable_entrance_comment);

            entranceLabel.setText(entranceLabelText);
        }
    }

    private void showEntranceLabelShort() {
        if (OrderManager.getInstance().isCardPaymentAllowed()) {
            String entranceLabelText = getContext().getString(R.string.address_editable_entrance);

            entranceLabel.setText(entranceLabelText);
        }
    }

    /**
     * Side constants 3 and 4 are ConstraintSet.TOP and BOTTOM. Hidden: the title spans from the
     * root top to the root bottom. Shown: the title sits above the subtitle, which is pinned to
     * the root bottom. The bottom margin is small_margin in both cases. Each connect replaces any
     * earlier anchor on the same side.
     */
    private void updateSubtitleConstraints(boolean isHidden) {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);

        int bottomViewId;
        if (isHidden) {
            bottomViewId = R.id.address_title_edit_text;
            set.connect(R.id.address_title_edit_text, 3, R.id.address_view_root, 3, 0);
        } else {
            set.connect(R.id.address_title_edit_text, 3, R.id.address_view_root, 3, 0);
            set.connect(R.id.address_title_edit_text, 4, R.id.address_subtitle, 3, 0);
            bottomViewId = R.id.address_subtitle;
        }

        set.connect(bottomViewId, 4, R.id.address_view_root, 4, (int) getResources().getDimension(R.dimen.small_margin));

        set.applyTo(rootLayout);
    }

    /**
     * Both setText calls are tagged, so the watcher runs twice without taking the typing branch;
     * the second pass carries the full text.
     */
    private void resubmitTitle() {
        if (titleEditText.getText() != null) {
            String titleText = titleEditText.getText().toString();
            setTextWithTag(titleEditText, "", "TAG_NON_USER_EDITING");
            setTextWithTag(titleEditText, titleText, "TAG_NON_USER_EDITING");
        }
    }

    /**
     * Because the entrance watcher publishes only typed edits, the visible effect of this is to
     * refresh the clear icon.
     */
    private void resubmitEntrance() {
        if (entranceEditText.getText() != null) {
            String entranceText = entranceEditText.getText().toString();
            setTextWithTag(entranceEditText, "", "TAG_NON_USER_EDITING");
            setTextWithTag(entranceEditText, entranceText, "TAG_NON_USER_EDITING");
        }
    }

    /**
     * A wider entrance field gets the long label and a narrower one the short label; equal widths
     * leave the label unchanged.
     */
    private void updateEntranceLabel() {
        if (titleEditText.getWidth() < entranceEditText.getWidth()) {
            showEntranceLabel();
        } else if (titleEditText.getWidth() > entranceEditText.getWidth()){
            showEntranceLabelShort();
        }
    }

    private void setupTitleWatcher() {
        titleEditText.setHint(R.string.favorite_addr_activity_new_addr_hint);

        titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // setTextWithTag holds the tag only during its own setText call, so any change
                // without the tag counts as typing.
                boolean isUserEditing = !hasTag(titleEditText, "TAG_NON_USER_EDITING");

                String label = s.toString();
                titleChanged = true;

                clearTitleImage.setVisibility(!TextUtils.isEmpty(label) ? VISIBLE : INVISIBLE);

                if (isUserEditing) {
                    // For a DOUBLE_GIS address the text is split on "(" plus the house value and
                    // the pieces are joined with spaces; e.g. house "12" and text "Main st (12"
                    // give "Main st ", since split drops trailing empty parts.
                    if (address != null &&
                            address.getProviderType().equals(SearchProvider.SearchSource.DOUBLE_GIS) &&
                            label.contains("(" + address.getHouse())) {
                        String[] split = label.split("\\(" + address.getHouse());
                        addressTitleSubject.onNext(TextUtils.join(" ", split));
                    } else {
                        addressTitleSubject.onNext(label);
                    }

                    // Clearing the title by hand also hides a non-empty subtitle and anchors the
                    // title to the root bottom.
                    if (TextUtils.isEmpty(label) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(INVISIBLE);
                        updateSubtitleConstraints(true);
                    }
                } else if (address != null && address.isStreetType() && address.isSelected()) {
                    if (address.getProviderType().equals(SearchProvider.SearchSource.DOUBLE_GIS)) {
                        addressTitleSubject.onNext(address.getLabel());
                    } else {
                        addressTitleSubject.onNext(label);
                    }
                }


            }
        };

        titleEditText.addTextChangedListener(titleWatcher);

        titleEditText.setOnEditorActionListener((v, actionId, event) ->
                onTitleEditorAction(v, actionId, event));
    }

    private void setupEntranceWatcher() {
        entranceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String entranceText = s.toString();

                // Tagged entrance changes only update the clear icon.
                boolean isUserEditing = !hasTag(entranceEditText, "TAG_NON_USER_EDITING");
                if (isUserEditing) {
                    entranceChangeSubject.onNext(entranceText);
                }

                clearEntranceImage.setVisibility(!TextUtils.isEmpty(entranceText) ? VISIBLE : INVISIBLE);
            }
        };

        entranceEditText.addTextChangedListener(entranceWatcher);

        entranceEditText.setOnEditorActionListener((v, actionId, event) ->
                onEntranceEditorAction(v, actionId, event));

        // Focus alone drives the animated expand and collapse of the entrance column.
        entranceEditText.setOnFocusChangeListener((v, hasFocus) ->
                onEntranceFocusChanged(v, hasFocus));
    }

    /**
     * The tariff-change flag decides whether the entrance row is shown at all; when hidden, the
     * guideline goes to 100%.
     */
    private void updateEntranceVisibility() {
        if (OrderManager.getInstance().isTariffChangeAllowed()) {
            entranceGroup.setVisibility(VISIBLE);
            if (!entranceFocusPending) {
                showEntranceCompact();
            }
        } else {
            entranceGroup.setVisibility(View.GONE);
            clearEntranceImage.setVisibility(View.GONE);
            hideEntrance();
        }
    }

    /**
     * Tagged, so the title watcher treats this as a non-user change.
     */
    private void setAddressTitle(String address) {
        setTextWithTag(titleEditText, address, "TAG_NON_USER_EDITING");
    }

    /**
     * Resets the label to the short text on every refresh; showEntranceLabel may lengthen it
     * later.
     */
    private void setupEntranceEditText() {
        entranceLabel.setText(R.string.address_editable_entrance);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching and then added, so the inflated root becomes this view's
        // child.
        View view = inflater.inflate(R.layout.layout_editable_address_view, this, false);
        addView(view);

        rootLayout = view.findViewById(R.id.address_view_root);
        icon = view.findViewById(R.id.address_icon);
        titleEditText = view.findViewById(R.id.address_title_edit_text);
        subtitleView = view.findViewById(R.id.address_subtitle);
        bottomDivider = view.findViewById(R.id.address_bottom_divider);
        entranceEditText = view.findViewById(R.id.entrance_edit_text);
        entranceGroup = view.findViewById(R.id.entrance_group);
        entranceLabel = view.findViewById(R.id.entrance_label);
        entranceBottomDivider = view.findViewById(R.id.entrance_bottom_divider);
        clearTitleImage = view.findViewById(R.id.clear_title_image_view);
        clearEntranceImage = view.findViewById(R.id.clear_entrance_image_view);
        // Looked up on this view rather than the inflated root; after addView both searches cover
        // the same subtree.
        progressBar = findViewById(R.id.address_updating_progress_bar);

        bindAddressTouch(view);

        // The entrance touch handler is bound only if tariff change was allowed when this view was
        // built, and is never bound later.
        if (OrderManager.getInstance().isTariffChangeAllowed()) {
            bindEntranceTouch(view);
        }

        setupTitleWatcher();

        setupEntranceWatcher();

        bindClearTitle();

        bindClearEntrance();
    }

    // Тег помечает программную смену текста, чтобы слушатели её пропускали
    private static void setTextWithTag(EditText editText, String text, String tag) {
        // setText runs the watchers synchronously, so they see the tag; clearing it afterwards
        // makes later changes count as typing. Any earlier tag on the field is overwritten.
        editText.setTag(tag);
        editText.setText(text);
        editText.setTag(null);
    }

    /**
     * Submit order: a stored order address wins, then the stored Address, then a new Address built
     * from the typed text. Returning false lets the field's own DONE handling run as well.
     */
    private boolean onTitleEditorAction(TextView v, int index, KeyEvent e) {
        if (editorActionsEnabled && index == EditorInfo.IME_ACTION_DONE) {
            Address addressToSubmit;

            if (orderAddress != null) {
                addressToSubmit = new Address(orderAddress);
            } else if (address != null) {
                addressToSubmit = address;
            } else {
                addressToSubmit = new Address(v.getText().toString());
            }

            addressSubmitSubject.onNext(addressToSubmit);
        }

        return false;
    }

    /**
     * Publishes the entrance text as it is now; returns false like the title handler.
     */
    private boolean onEntranceEditorAction(TextView v, int index, KeyEvent e) {
        if (editorActionsEnabled && index == EditorInfo.IME_ACTION_DONE) {
            entranceSubmitSubject.onNext(v.getText().toString());
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The height is reapplied on every layout, and requestLayout from here schedules one more
        // pass.
        super.onLayout(changed, left, top, right, bottom);
        setLayoutHeight(top, bottom);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindAddressTouch(View view) {
        view.findViewById(R.id.address_clickable)
                .setOnTouchListener((v, event) -> onTitleTouch(v, event));
    }

    /**
     * On finger up, focus is posted if the title lacks it and the event is forwarded when the
     * field reports isSelectable; returning false leaves the touch unconsumed.
     */
    private boolean onTitleTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (titleEditText != null) {
                if (!titleEditText.hasFocus()) {
                    focusTitleLater();
                }

                if (titleEditText.isSelectable()) {
                    titleEditText.dispatchTouchEvent(event);
                }
            }
        }

        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindEntranceTouch(View view) {
        view.findViewById(R.id.entrance_clickable)
                .setOnTouchListener((v, event) -> onEntranceTouch(v, event));
    }

    /**
     * Mirrors onTitleTouch for the entrance field.
     */
    private boolean onEntranceTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (entranceEditText != null) {
                if (!entranceEditText.hasFocus()) {
                    focusEntranceLater();
                }

                if (entranceEditText.isSelectable()) {
                    entranceEditText.dispatchTouchEvent(event);
                }
            }
        }

        return false;
    }

    private void onEntranceFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            expandEntrance();
        } else {
            collapseEntrance();
        }
    }

    /**
     * Returns false for a null field or missing tag instead of throwing.
     */
    private static boolean hasTag(EditText editText, String expectedTag) {
        return editText != null && editText.getTag() != null && editText.getTag().equals(expectedTag);
    }

    /**
     * Not tagged, so the watcher treats clearing as typing: it publishes an empty title and hides
     * a shown subtitle.
     */
    private void clearTitle(View v) {
        titleEditText.setText(null);
    }

    /**
     * Also untagged, so an empty string is published on entranceChangeSubject.
     */
    private void clearEntrance(View v) {
        entranceEditText.setText(null);
    }

    private void bindClearTitle() {
        clearTitleImage.setOnClickListener(clearImageView -> clearTitle(clearImageView));
    }

    private void bindClearEntrance() {
        clearEntranceImage.setOnClickListener(clearImageView -> clearEntrance(clearImageView));
    }

    private void focusEntranceLater() {
        if (entranceEditText == null) {
            return;
        }

        entranceEditText.post(() -> focusEntrance());
    }

    /**
     * Requires isShown and an overlap between the view's global visible rectangle and the full
     * screen size from Dimens.
     */
    public boolean isShownOnScreen() {
        if (!isShown()) {
            return false;
        }

        Rect actualPosition = new Rect();
        getGlobalVisibleRect(actualPosition);
        Rect screen = new Rect(0, 0, Dimens.getScreenWidth(), Dimens.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    /**
     * Fills the fields from whichever data is stored: the Address, the order address, or neither,
     * in which case all fields are emptied. It then sets the icon and entrance row for the address
     * kind, applies pending focus, and resets titleChanged.
     */
    @Override
    protected void refreshViews() {
        if (address != null) {
            String addressLabel;
            if (address.isCoordinatesOnly()) {
                addressLabel = getResources().getString(R.string.address_view_only_coordinates);
            } else {
                addressLabel = address.getLabel();
                if (TextUtils.isEmpty(address.getStreet())) {
                    // A label without a street gets a trailing ", ", e.g. "Moscow" becomes
                    // "Moscow, ", while "Moscow, " is left as it is.
                    if (!address.getLabel().endsWith(", ")) {
                        addressLabel += ", ";
                    }
                }
            }

            setAddressTitle(addressLabel);

            if (!TextUtils.isEmpty(address.getFullAddress())) {
                subtitleView.setText(address.getFullAddress());
                subtitleView.setVisibility(VISIBLE);
                // The subtitle shows the full address when there is one; otherwise it is emptied
                // and the title is anchored to the bottom.
                updateSubtitleConstraints(false);
            } else {
                subtitleView.setText(null);
                subtitleView.setVisibility(INVISIBLE);
                updateSubtitleConstraints(true);
            }

            if (!TextUtils.isEmpty(address.getDescription()) && OrderManager.getInstance().isTariffChangeAllowed()) {
                // Set without the tag, so the watcher publishes this description on
                // entranceChangeSubject.
                entranceEditText.setText(address.getDescription());
                // Puts the cursor after the last character.
                entranceEditText.setSelection(entranceEditText.getText() != null ? entranceEditText.getText().length() : 0);
            }

            if (OrderManager.getInstance().isTariffChangeAllowed()) {
                clearEntranceImage.setVisibility(!TextUtils.isEmpty(address.getDescription()) ? VISIBLE : INVISIBLE);
            }

            // Visibility follows the address label even when the field shows the coordinates-only
            // text.
            clearTitleImage.setVisibility(!TextUtils.isEmpty(address.getLabel()) ? VISIBLE : INVISIBLE);
        } else if (orderAddress == null) {
            setAddressTitle("");
            // setSubtitle does nothing while isAttached() is false, so an unattached view keeps
            // its old subtitle.
            setSubtitle("");
            entranceEditText.setText("");
        } else {
            String addressLabel;
            if (orderAddress.isOnlyCoordinates()) {
                addressLabel = getResources().getString(R.string.address_view_only_coordinates);
            } else {
                addressLabel = orderAddress.getLabel();
            }

            setAddressTitle(addressLabel);

            // The building is shown as the subtitle of an order address.
            setSubtitle(orderAddress.getBuilding());

            if (!TextUtils.isEmpty(orderAddress.getEntrance()) && OrderManager.getInstance().isTariffChangeAllowed()) {
                entranceEditText.setText(orderAddress.getEntrance());
                entranceEditText.setSelection(entranceEditText.getText() != null ? entranceEditText.getText().length() : 0);
            }

            if (OrderManager.getInstance().isTariffChangeAllowed()) {
                clearEntranceImage.setVisibility(!TextUtils.isEmpty(orderAddress.getEntrance()) ? VISIBLE : INVISIBLE);
            }

            clearTitleImage.setVisibility(!TextUtils.isEmpty(orderAddress.getLabel()) ? VISIBLE : INVISIBLE);
        }

        setupEntranceEditText();

        // ARRIVAL and STOP always hide the entrance row; DEPARTURE and FAVORITE leave it to the
        // tariff flag, and FAVORITE shows no icon.
        switch (addressType) {
            case DEPARTURE:
                icon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_departure));
                updateEntranceVisibility();
                break;
            case ARRIVAL:
                icon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_arrival));
                entranceGroup.setVisibility(View.GONE);
                clearEntranceImage.setVisibility(View.GONE);
                hideEntrance();
                break;
            case STOP:
                icon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_stop));
                entranceGroup.setVisibility(View.GONE);
                clearEntranceImage.setVisibility(View.GONE);
                hideEntrance();
                break;
            case FAVORITE:
                updateEntranceVisibility();
                icon.setImageDrawable(null);
                break;
        }
        // Entrance focus takes priority; its divider switch matches the expanded look before the
        // focus listener runs.
        if (entranceFocusPending) {
            showEntranceCompact();
            focusEntranceLater();
            entranceBottomDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.INVISIBLE);
        } else if (titleFocusPending) {
            focusTitleLater();

            entranceBottomDivider.setVisibility(View.INVISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
        }

        // Cleared after the tagged title update above has set it, so only later changes mark the
        // title as changed.
        titleChanged = false;
        if (titleEditText.getText() != null) {
            titleEditText.setSelection(titleEditText.getText().length());
        }
    }

    /**
     * The icon is hidden whatever the progress bar visibility.
     */
    public void setProgressBarAndFlagIconVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : View.GONE);
        icon.setVisibility(View.INVISIBLE);
    }

    /**
     * Visibility and constraints are updated before the text, and an empty or null value hides the
     * subtitle.
     */
    public void setSubtitle(String subtitle) {
        if (!isAttached()) {
            return;
        }

        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(VISIBLE);
            updateSubtitleConstraints(false);
        } else {
            subtitleView.setVisibility(INVISIBLE);
            updateSubtitleConstraints(true);
        }
        subtitleView.setText(subtitle);
    }

    /**
     * Affects only whether focusing opens the keyboard.
     */
    public void setViewExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
