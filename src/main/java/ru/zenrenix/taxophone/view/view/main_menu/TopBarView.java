/*
 * Builds a screen's top bar by inflating a layout with two back buttons, a title, a background and
 * a tab indicator. Most setters only store state. refreshViews, which returns early when
 * isAttached() is false, pushes that state into the child views, so callers set values and then
 * call it. The bar's height comes from a FontScale value and is applied both to the inner
 * container and to the measured size in onMeasure. One click listener is wired three ways: a plain
 * click on the normal back button, finger lift on the flipped back button, and finger down
 * anywhere on the bar.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.cancel.FontScale;

public class TopBarView extends BaseView {
    private View rootContainer;
    private View backgroundView;
    private View backButtonView;
    private View backButtonFlippedView;
    private TextView titleView;
    private TabLayout pagerIndicator;

    private boolean showBackButton;
    private boolean backButtonFlipped;

    private boolean shouldShowTitle;
    private String title;
    private int titleGravity = Gravity.CENTER;

    private FontScale topBarHeightType;
    private ColorScheme backgroundType;

    /**
     * Starts true and gates both touch paths (flipped button and whole bar); the normal back
     * button's click listener ignores it.
     */
    private boolean closeByTouching = true;

    public TopBarView(Context context) {
        super(context);
        initViews();
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TopBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The returned listener calls the click listener on ACTION_UP and returns false, so the view's
     * own touch handling still runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener createTouchListener(View.OnClickListener clickListener) {
        return (buttonView, motionEvent) -> onUpTouch(clickListener, buttonView, motionEvent);
    }

    /**
     * Reacts on ACTION_DOWN, so the bar's listener fires as soon as a finger lands, before any
     * lift.
     */
    private boolean onDownTouch(View.OnClickListener onClickListener, View view, MotionEvent motionEvent) {
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (closeByTouching && onClickListener != null){
                onClickListener.onClick(view);
            }
        }

        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener(View.OnClickListener clickListener) {
        // Installed on the bar itself rather than on a child, so any touch that reaches the bar
        // goes through onDownTouch.
        setOnTouchListener((v, event) -> onDownTouch(clickListener, v, event));
    }

    private boolean onUpTouch(View.OnClickListener onClickListener, View view, MotionEvent motionEvent) {
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (closeByTouching && onClickListener != null) {
                onClickListener.onClick(view);
            }
        }

        return false;
    }

    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated without attaching and then added explicitly, so mainView is the layout's root
        // view.
        View mainView = layoutInflater.inflate(R.layout.layout_top_bar, this, false);
        addView(mainView);

        // These lookups search from the bar, so they must run after addView; before it the
        // inflated views are not in the tree.
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButtonView = mainView.findViewById(R.id.top_bar_back_button_image_view);
        backButtonFlippedView = mainView.findViewById(R.id.top_bar_back_button_flipped_image_view);
        titleView = mainView.findViewById(R.id.top_bar_title_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        pagerIndicator = findViewById(R.id.indicator);
    }

    @Override
    public void refreshViews() {
        if(!isAttached()) {
            return;
        }

        // At most one back button is shown. For example, show=true with flipped=true hides the
        // normal button and shows the flipped one, while show=false hides both.
        backButtonView.setVisibility(showBackButton && !backButtonFlipped ? View.VISIBLE : View.GONE);
        backButtonFlippedView.setVisibility(showBackButton && backButtonFlipped ? View.VISIBLE : View.GONE);

        titleView.setVisibility(shouldShowTitle ? View.VISIBLE : View.GONE);
        titleView.setText(title);
        titleView.setGravity(titleGravity);

        // A null scheme leaves the current colors untouched, and values other than the three
        // listed change nothing.
        if(backgroundType != null) {
            switch (backgroundType) {
                case ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources() , R.color.accent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    break;
                case SECONDARY_ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources() , R.color.secondary_accent_color_for_top_bar, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    break;
                case DARK_TRANSPARENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources() , android.R.color.transparent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    break;
                default:
                    break;
            }
        }

        if(topBarHeightType != null && rootContainer != null) {
            // Any FontScale value other than NORMAL or INCREASED leaves the height at 0.
            float height = 0;
            switch (topBarHeightType) {
                case NORMAL:
                    height = getResources().getDimension(R.dimen.header_view_height);
                    break;
                case INCREASED:
                    height = getResources().getDimension(R.dimen.header_view_height_increased);
                    break;
            }

            // The dimension in pixels is rounded, so 56.4 becomes 56. Changing the layout params
            // in place only takes effect after requestLayout.
            rootContainer.getLayoutParams().height = Math.round(height);
            requestLayout();
        }
    }

    /**
     * Takes effect only on the next refreshViews.
     */
    public void setBackButtonState(boolean showBackButton, boolean backButtonFlipped) {
        this.showBackButton = showBackButton;
        this.backButtonFlipped = backButtonFlipped;
    }

    public void applyTitleTruncation() {
        // Applied immediately rather than in refreshViews. The value 1 selects uniform
        // auto-sizing, and with one line and an end ellipsis a long title is cut with "…".
        TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, 1);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public TabLayout getPagerIndicator() {
        return pagerIndicator;
    }

    /**
     * Keeps the width measured by super but replaces the height whenever a FontScale is set. Any
     * value other than NORMAL uses the increased height here, whereas refreshViews gives 0 for
     * such values.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(this.topBarHeightType != null) {
            float height = getResources().getDimension(R.dimen.header_view_height_increased);
            switch (topBarHeightType) {
                case NORMAL:
                    height = getResources().getDimension(R.dimen.header_view_height);
                    break;
                case INCREASED:
                default:
                    break;
            }

            int heightPixels = Math.round(height);

            setMeasuredDimension(getMeasuredWidth(),heightPixels);
        }
    }

    public void setBackgroundType(ColorScheme backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * Call this after construction. A null listener is accepted: the touch handlers skip the call
     * when it is null.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        backButtonView.setOnClickListener(clickListener);

        backButtonFlippedView.setOnTouchListener(createTouchListener(clickListener));

        setupTouchListener(clickListener);
    }

    /**
     * Also changes the flipped button's visibility at once. The next refreshViews overrides that
     * from showBackButton and backButtonFlipped.
     */
    public void setCloseByTouching(boolean isCloseByTouching) {
        this.closeByTouching = isCloseByTouching;

        backButtonFlippedView.setVisibility(isCloseByTouching ? View.VISIBLE : View.GONE);
    }

    /**
     * Applied immediately; expects a View visibility constant such as View.GONE.
     */
    public void setPagerVisibility(int visibility) {
        pagerIndicator.setVisibility(visibility);
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int titleGravity) {
        this.titleGravity = titleGravity;
    }

    public void setTopBarHeightType(FontScale topBarHeightType) {
        this.topBarHeightType = topBarHeightType;
    }
}
