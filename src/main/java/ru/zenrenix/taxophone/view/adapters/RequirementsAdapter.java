/*
 * Shows a list of CancelReason entries in a RecyclerView, one row per entry with a name and a
 * radio icon. Each row's look comes from the item's own isSelected flag rather than from an
 * external store, so changing the selection means updating the items and rebinding them.
 * RecyclerView callbacks forward to createHolder and bindHolder, and row clicks go through
 * bindClickListener from SelectableAdapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cancelreasons.model.CancelReason;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class RequirementsAdapter extends SelectableAdapter {
    /**
     * Stays null until setItems is called. getItemCount reads its size directly, so setItems must
     * run before RecyclerView asks for the count.
     */
    private List<CancelReason> items;

    private Context context;

    public RequirementsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RequirementViewHolder) holder, position);
    }

    public void setItems(List<CancelReason> items) {
        // Replaces the list reference without notifying RecyclerView.
        this.items = items;
    }

    public void bindHolder(RequirementViewHolder holder, int position) {
        holder.bind(this.items.get(position), position);
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup rootView;
        private TextView titleView;
        private ImageView iconView;

        RequirementViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.item_requirements_view);
            titleView = view.findViewById(R.id.item_requirements_title);
            iconView = view.findViewById(R.id.item_requirements_icon);
        }

        void bind(CancelReason item, int position) {
            boolean isSelected = item.isSelected();

            titleView.setText(item.getName());

            // Selected rows get the themed active radio icon and the primary text colour, and
            // other rows get the inactive icon and the secondary colour. Both branches set the
            // icon and the colour, so a recycled row carries nothing over.
            if (isSelected) {
                iconView.setImageDrawable(DrawableUtils.getThemedDrawable(R.drawable.icon_radio_button_active));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            } else {
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            bindClickListener(rootView, position);
        }
    }

    public RequirementViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

}
