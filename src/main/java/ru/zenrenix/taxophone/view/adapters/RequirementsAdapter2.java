/*
 * Lists order requirements as rows with a radio-style icon and a text, built from the
 * list_item_requirements layout. setItems replaces the whole list and triggers a full redraw. The
 * RecyclerView then gets holders through onCreateViewHolder and fills them through
 * bindItemViewHolder. A row shows the active icon and primary text colour when its requirement's
 * flag is set, and otherwise the inactive icon and secondary colour. The Context given to the
 * constructor is kept to resolve those colours.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderRequirements;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class RequirementsAdapter2 extends SelectableAdapter {

    /**
     * Starts empty, so getItemCount returns 0 before setItems is first called.
     */
    private List<OrderRequirements.Requirement> items = new ArrayList<>();
    protected Context context;

    public RequirementsAdapter2(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((RequirementViewHolder) holder, position);
    }

    /**
     * Replaces the list by reference and redraws every row through notifyDataSetChanged.
     */
    public void setItems(List<OrderRequirements.Requirement> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void bindItemViewHolder(RequirementViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public RequirementViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(itemView);
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup root;
        private TextView title;
        private ImageView icon;


        RequirementViewHolder(View itemView) {
            super(itemView);
            // root is the view handed to bindClickListener; title and icon are restyled on every
            // bind.
            root = itemView.findViewById(R.id.item_requirements_view);
            title = itemView.findViewById(R.id.item_requirements_title);
            icon = itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * Both branches set the icon and the colour, so a recycled row never keeps the previous
         * requirement's look. position is the adapter position passed on to bindClickListener.
         */
        void bind(OrderRequirements.Requirement requirement, int position) {
            title.setText(requirement.getText());

            TextView tv;
            int colorId;
            if (requirement.isFlag()) {
                Drawable active = DrawableUtils.getDrawable(R.drawable.icon_radio_button_active);
                icon.setImageDrawable(active);
                colorId = R.color.primary_text_color;
                tv = title;
            } else {
                icon.setImageResource(R.drawable.icon_radio_button_inactive);
                colorId = R.color.secondary_text_color;
                tv = title;
            }

            // colorId is a resource id, so it is first resolved to a colour value through
            // ContextCompat with the stored context; setTextColor given the raw id would treat the
            // id itself as a colour.
            tv.setTextColor(androidx.core.content.ContextCompat.getColor(context, colorId));

            bindClickListener(root, position);
        }
    }
}
