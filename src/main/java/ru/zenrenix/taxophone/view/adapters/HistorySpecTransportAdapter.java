/*
 * Shows a RecyclerView list of past special-transport orders, one OrderBundle per row. The list is
 * handed in through setItems. RecyclerView calls onCreateViewHolder, which inflates the row layout
 * and caches its views in a HistoryViewHolder, and then onBindViewHolder, which routes to
 * bindPosition. bindPosition looks up the bundle for the row and fills in the id header, finish
 * date-time, work name, address, start time and duration in that order, reading string templates
 * through the application context. It then hands the row's root view to the inherited
 * bindClickListener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.orderbundle.OrderBundle;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class HistorySpecTransportAdapter extends SelectableAdapter {

    /**
     * Backing list. It stays null until setItems is called, and while it is null getItemCount
     * reports zero rows.
     */
    private List<OrderBundle> items;

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((HistorySpecTransportAdapter.HistoryViewHolder) viewHolder, i);
    }

    /**
     * Only swaps the reference and calls no notify method itself, so bound rows are not redrawn by
     * this call alone.
     */
    public void setItems(List<OrderBundle> items) {
        this.items = items;
    }

    public void bindHolder(HistorySpecTransportAdapter.HistoryViewHolder holder, int position) {
        holder.bindPosition(position);
    }

    public HistorySpecTransportAdapter.HistoryViewHolder createHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent so its layout params apply, but not attached (false),
        // because RecyclerView attaches the row view itself.
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.list_item_history_spec_transport, viewGroup, false);
        return new HistorySpecTransportAdapter.HistoryViewHolder(view);
    }

    /**
     * An inner, non-static holder, so bindPosition can read the enclosing adapter's items list
     * directly.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private TextView headerView;
        private TextView dateTimeView;
        private TextView workNameView;
        private TextView addressTitleView;
        private TextView addressSubtitleView;
        private TextView timeView;
        private TextView durationView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            rootView = (ViewGroup) itemView.findViewById(R.id.root_view);
            headerView = (TextView) itemView.findViewById(R.id.id_header);
            dateTimeView = (TextView) itemView.findViewById(R.id.date_time_header);
            workNameView = (TextView) itemView.findViewById(R.id.work_name);
            addressTitleView = (TextView) itemView.findViewById(R.id.work_address_title);
            addressSubtitleView = (TextView) itemView.findViewById(R.id.work_address_sub_title);
            timeView = (TextView) itemView.findViewById(R.id.work_time);
            durationView = (TextView) itemView.findViewById(R.id.work_duration);
        }

        private void bindHeader(OrderBundle orderBundle) {
            Resources res = TaxophoneApplication.getContext().getResources();
            String headerTemplate = res.getString(R.string.special_transport_state_view_header_id);
            // The id is converted to a string before formatting, so the template's placeholder
            // receives text: id 42 becomes "42".
            headerView.setText(String.format(headerTemplate, String.valueOf(orderBundle.getId())));
        }

        private void bindDateTime(OrderBundle orderBundle) {
            Context context = TaxophoneApplication.getContext();
            // The header uses the finish time; when it is null the view's text is left unchanged.
            Calendar dateTimeCal = orderBundle.getFinishTime();
            if (dateTimeCal != null) {
                Locale locale = LocaleManager.getInstance().getCurrentLocale();

                // Day and month are zero-padded to two digits and hours use the 24-hour clock,
                // formatted in the locale from LocaleManager rather than the system default.
                SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", locale);
                String headerTemplate = context.getResources().getString(R.string.special_transport_history_view_header);
                // The template receives the date as its first argument and the time as its second.
                String headerRepr = String.format(headerTemplate, sdfDate.format(dateTimeCal.getTime()),
                        sdfTime.format(dateTimeCal.getTime()));
                dateTimeView.setText(headerRepr);
            }
        }

        private void bindWorkName(OrderBundle orderBundle) {
            WorkType workType = orderBundle.getType();
            if (workType != null) {
                workNameView.setText(workType.getName());
            }
        }

        private void bindAddress(OrderBundle orderBundle) {
            // Only the first address is shown: its departure display text joined with ", " as the
            // title, and any known place name as the subtitle.
            OrderAddress address = orderBundle.getFirstAddress();
            if (address != null) {
                String addressTitle = address.getDisplayText(OrderAddress.Direction.DEPARTURE, ", ");
                addressTitleView.setText(addressTitle);
                String addressSub = address.findKnownPlace();
                addressSubtitleView.setText(addressSub);
            }
        }

        private void bindTime(OrderBundle orderBundle) {
            Context context = TaxophoneApplication.getContext();
            // Same formatting as bindDateTime, but from the start time and into a different
            // template; a null start time leaves the view unchanged.
            Calendar arriveTimeCal = orderBundle.getStartTime();
            if (arriveTimeCal != null) {
                Locale locale = LocaleManager.getInstance().getCurrentLocale();

                SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", locale);
                String headerTemplate = context.getResources().getString(R.string.special_transport_state_view_header);
                String headerRepr = String.format(headerTemplate, sdfDate.format(arriveTimeCal.getTime()),
                        sdfTime.format(arriveTimeCal.getTime()));
                timeView.setText(headerRepr);
            }
        }

        private void bindDuration(OrderBundle orderBundle) {
            Context context = TaxophoneApplication.getContext();
            Resources resources = context.getResources();
            String durationFormat = resources.getString(R.string.special_transport_state_duration);

            // The duration value is passed unchanged as the template's only argument.
            String durationText = String.format(durationFormat, orderBundle.getDuration());
            durationView.setText(durationText);
        }

        void bindPosition(int position) {
            // Bounds check: with 3 items, positions 0 to 2 bind. Any other position, or a null
            // bundle, skips all field binding.
            if (HistorySpecTransportAdapter.this.items.size() > 0 &&
                    position >= 0 && position < HistorySpecTransportAdapter.this.items.size()) {
                OrderBundle orderBundle = HistorySpecTransportAdapter.this.items.get(position);
                if (orderBundle != null) {
                    bindHeader(orderBundle);
                    bindDateTime(orderBundle);
                    bindWorkName(orderBundle);
                    bindAddress(orderBundle);
                    bindTime(orderBundle);
                    bindDuration(orderBundle);
                }
            }

            // Runs even when field binding was skipped, so every bound row gets a click listener
            // for its position.
            HistorySpecTransportAdapter.this.bindClickListener(rootView, position);
        }
    }
}
