package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class BundlesAdapter extends SelectableAdapter {

    private List<OrderBundle> bundles = new ArrayList<>();

    // Number, kind of work, first address and time of a bundle, in the list and on the bundle's status screen
    public static void bindBundle(OrderBundle bundle, TextView headerView, TextView workNameView, TextView addressView,
                                  TextView timeView) {
        headerView.setText(TaxophoneApplication.getAppContext()
                .getString(R.string.special_transport_state_view_header_id, String.valueOf(bundle.getId())));
        workNameView.setText(findWorkName(bundle));

        List<OrderAddress> addresses = bundle.getAddresses();
        if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
            addressView.setText(addresses.get(0).getDisplayText(OrderAddress.Direction.DEPARTURE, ", "));
        } else {
            addressView.setText(null);
        }

        timeView.setText(DateUtils.formatTechWorkTime(DateUtils.parseIsoCalendar(bundle.getStartTime()).getTime(),
                bundle.getDuration(), true));
    }

    private static String findWorkName(OrderBundle bundle) {
        List<WorkType> workTypes = OrderDataManager.getInstance().getOrders();
        if (workTypes != null) {
            for (WorkType workType : workTypes) {
                if (workType != null && workType.getId() == bundle.getOrderBundleTypeId()) {
                    return workType.getName();
                }
            }
        }
        return null;
    }

    class BundleViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private TextView headerView;
        private TextView workNameView;
        private TextView addressView;
        private TextView timeView;

        BundleViewHolder(View itemView) {
            super(itemView);
            rootView = (ViewGroup) itemView.findViewById(R.id.item_bundle_root);
            headerView = (TextView) itemView.findViewById(R.id.item_bundle_header);
            workNameView = (TextView) itemView.findViewById(R.id.item_bundle_work_name);
            addressView = (TextView) itemView.findViewById(R.id.item_bundle_address);
            timeView = (TextView) itemView.findViewById(R.id.item_bundle_time);
        }

        void bind(OrderBundle bundle, int position) {
            bindBundle(bundle, headerView, workNameView, addressView, timeView);
            bindClickListener(rootView, position);
        }
    }

    @Override
    public int getItemCount() {
        return bundles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundle, parent, false);
        return new BundleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BundleViewHolder) holder).bind(bundles.get(position), position);
    }

    public void setBundles(List<OrderBundle> bundles) {
        this.bundles = (bundles == null) ? new ArrayList<>() : new ArrayList<>(bundles);
    }
}
