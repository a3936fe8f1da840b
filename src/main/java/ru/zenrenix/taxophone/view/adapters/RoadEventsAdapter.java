/*
 * Shows the available road event types as icon-and-title rows inflated from
 * list_item_road_events_types. setEvents replaces the list, and a null list counts as empty. When
 * a row is bound, its type id is compared with the type id of the NewRoadEvent held by
 * RoadEventManager. The matching row is drawn fully opaque and the others are dimmed. Taps are
 * wired through bindClickListener with the row's position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.provider.roadevents.model.NewRoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventType;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class RoadEventsAdapter extends SelectableAdapter {

    private List<RoadEventType> events;

    @Override
    public int getItemCount() {
        // A null list, which is the state until setEvents is called, reports zero rows.
        return (events != null) ? events.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((RoadEventViewHolder) holder, position);
    }

    /**
     * Only swaps the reference, with no notify call, so the caller has to refresh the list.
     */
    public void setEvents(List<RoadEventType> items) {
        events = items;
    }

    public void bindItemViewHolder(RoadEventViewHolder holder, int position) {
        // Only the position is passed; the holder looks up the item and the NewRoadEvent itself.
        holder.bind(position);
    }

    public RoadEventViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.list_item_road_events_types, parent, false);
        return new RoadEventViewHolder(itemView);
    }

    public class RoadEventViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView icon;
        private TextView title;

        public RoadEventViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            icon = itemView.findViewById(R.id.event_icon);
            title = itemView.findViewById(R.id.event_title);
        }

        private String formatTitle(String s) {

            // TextUtils.isEmpty covers both null and empty, so split never gets a null name.
            if (!TextUtils.isEmpty(s)) {
                String[] words = s.split("\\s");
                // the joined text is not used; the title is returned unchanged
                TextUtils.join("\n", words);
            }

            return s;
        }

        void bind(int position) {

            // Positions outside the current list are skipped. For example, position 5 with only 4
            // types leaves the row as it was.
            if (position >= 0 && position < events.size()) {
                // Fetched again on every bind, so after the NewRoadEvent's type changes, rebinding
                // the rows moves the highlight.
                NewRoadEvent newRoadEvent = RoadEventManager.getInstance().getNewRoadEvent();
                RoadEventType event = events.get(position);

                // A null entry leaves the row untouched, including its previous alpha and click
                // binding.
                if (null != event) {
                    icon.setImageResource(event.getIconResId());
                    title.setText(formatTitle(event.getName()));
                    bindClickListener(rootView, position);

                    float alpha;
                    // Alpha is 1 only for the type whose id equals the NewRoadEvent's type id. It
                    // is 0.3 for every other row, and for all rows when there is no NewRoadEvent.
                    // The icon and the title share the same value.
                    if (null != newRoadEvent && newRoadEvent.getTypeId() == event.getId()) {
                        alpha = 1f;
                    } else {
                        alpha = 0.3f;
                    }
                    icon.setAlpha(alpha);
                    title.setAlpha(alpha);
                }
            }
        }
    }
}
