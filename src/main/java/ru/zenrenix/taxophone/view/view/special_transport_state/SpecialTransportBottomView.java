package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SpecialTransportBottomView extends BaseView {

    public enum DisplayType {
        ORDER,
        HISTORY
    }

    public interface BottomViewListener {
        void onBundleButtonClick();
    }

    private BottomViewListener listener;
    private DisplayType displayType = DisplayType.ORDER;
    private int buttonTextId;

    private TextView bundleButton;

    public SpecialTransportBottomView(Context context) {
        super(context);
        initialize();
    }

    public SpecialTransportBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SpecialTransportBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    public void refreshViews() {
        if (buttonTextId != 0) {
            bundleButton.setText(buttonTextId);
        }
        bundleButton.setEnabled(!isCancelInProgress());
    }

    public void setListener(BottomViewListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setButtonText(int textId) {
        buttonTextId = textId;
        bundleButton.setText(textId);
    }

    public boolean isCancelInProgress() {
        return displayType == DisplayType.ORDER && OrderDataManager.getInstance().isCancelled();
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_bottom_view, this, true);
        bundleButton = findViewById(R.id.special_transport_bundle_button);
        bundleButton.setOnClickListener(this::onBundleButtonClick);
    }

    private void onBundleButtonClick(View view) {
        if (listener != null && !isCancelInProgress()) {
            listener.onBundleButtonClick();
        }
    }
}
