package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;


import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.view.adapters.BundlesAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SpecialTransportBundleInfoView extends BaseView {

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public interface AnimationCallback extends AnimationEndListener {
    }

    public interface BundleInfoListener {
        void onBundleInfoClick();

        void onPrivacyChanged(boolean isActive);
    }

    private BundleInfoListener listener;
    private OrderBundle currentBundle;
    private boolean expanded = true;

    private TextView headerView;
    private TextView workNameView;
    private TextView addressView;
    private TextView timeView;
    private View collapseButton;

    public SpecialTransportBundleInfoView(Context context) {
        super(context);
        initialize();
    }

    public SpecialTransportBundleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SpecialTransportBundleInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    public void refreshViews() {
        if (currentBundle == null) {
            return;
        }

        BundlesAdapter.bindBundle(currentBundle, headerView, workNameView, addressView, timeView);
        collapseButton.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
    }

    public void setListener(BundleInfoListener listener) {
        this.listener = listener;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        currentBundle = bundle;
    }

    public View[] getInnerViews() {
        return new View[]{workNameView, addressView, timeView};
    }

    public void onExpandFinished() {
        expanded = true;
        collapseButton.setVisibility(View.VISIBLE);
    }

    public void onCollapseFinished() {
        expanded = false;
        collapseButton.setVisibility(View.INVISIBLE);
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_bundle_info_view, this, true);
        headerView = findViewById(R.id.bundle_info_header);
        workNameView = findViewById(R.id.bundle_info_work_name);
        addressView = findViewById(R.id.bundle_info_address);
        timeView = findViewById(R.id.bundle_info_time);
        collapseButton = findViewById(R.id.bundle_info_collapse);

        setOnClickListener(this::onInfoClick);
        collapseButton.setOnClickListener(this::onCollapseClick);
    }

    private void onInfoClick(View view) {
        if (listener != null && !expanded) {
            listener.onBundleInfoClick();
        }
    }

    private void onCollapseClick(View view) {
        if (listener != null && expanded) {
            listener.onPrivacyChanged(true);
        }
    }
}
