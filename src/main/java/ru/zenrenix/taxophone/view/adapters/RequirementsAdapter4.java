/*
 * Shows work types as a single-choice list with radio-style icons. setItems supplies the list.
 * Each bound row shows the type's name and is drawn active (active icon, primary text color) when
 * it equals the selection held by OrderDataManager, and inactive otherwise. Clicks go through the
 * inherited bindClickListener.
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
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class RequirementsAdapter4 extends SelectableAdapter {

    /**
     * Used only to resolve the two text colors.
     */
    private final Context context;
    /**
     * Stays null until setItems is called; getItemCount treats null as zero rows.
     */
    private List<WorkType> items;

    public RequirementsAdapter4(final Context context) {
        this.context = context;
    }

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
        bindHolder((RequirementViewHolder) viewHolder, i);
    }

    public void setItems(List<WorkType> items) {
        // Swaps the reference without calling any notify method.
        this.items = items;
    }

    public void bindHolder(RequirementViewHolder holder, int position) {
        holder.bindRequirement(position);
    }

    public RequirementViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.list_item_requirements, viewGroup, false);
        return new RequirementViewHolder(view);
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup requirementView;
        private TextView titleView;
        private ImageView iconView;

        RequirementViewHolder(View convertView) {
            super(convertView);
            requirementView = (ViewGroup) convertView.findViewById(R.id.item_requirements_view);
            titleView = (TextView) convertView.findViewById(R.id.item_requirements_title);
            // Long work type names wrap up to four lines before being cut off.
            titleView.setMaxLines(4);
            iconView = (ImageView) convertView.findViewById(R.id.item_requirements_icon);
        }

        void bindRequirement(int position) {
            // An out-of-range position binds nothing, not even a click listener.
            if (position >= 0 && position < items.size()) {
                WorkType currentRequirement = items.get(position);
                // The selection is read again at each bind, so a row is redrawn with the current
                // state only when it is rebound.
                WorkType selectedRequirement = OrderDataManager.getInstance().getSelectedOrder();

                titleView.setText(currentRequirement.getName());
                // Selection is decided by equals, so a null selection leaves every row inactive.
                if (currentRequirement.equals(selectedRequirement)) {
                    iconView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_radio_button_active));
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                } else {
                    iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                }
                bindClickListener(requirementView, position);
            }
        }
    }
}
