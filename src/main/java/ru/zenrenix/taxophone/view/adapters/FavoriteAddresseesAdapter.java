/*
 * Lists cached orders as favourite addresses in a RecyclerView. Each row shows a tinted favourites
 * icon, the item's sort key, its label, its destination address and a delete button. Row clicks go
 * through bindClickListener from SelectableAdapter, while the delete button reports to the
 * OnItemClickListener set by setListener. createHolder and bindHolder do the work behind the
 * RecyclerView callbacks, and bindHolder picks the item by position from the adapter's list.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class FavoriteAddresseesAdapter extends SelectableAdapter {
    private List<OrderCacheItem> items = new ArrayList<>();
    /**
     * Receives only delete-button presses. It stays null until setListener is called, and until
     * then presses are ignored.
     */
    private OnItemClickListener listener2;

    public interface OnItemClickListener {
        /**
         * Called with the item and its adapter position when that row's delete button is pressed.
         */
        void onItemClick(OrderCacheItem item, int position);
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageButton deleteButton;
        private ConstraintLayout rootView;

        void bind(OrderCacheItem item, int position) {
            // A null item leaves the holder's views as they were last bound.
            if (item != null) {
                iconView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_favorites,
                        R.color.disabled_marker_color));
                nameView.setText(item.getSortKey());
                titleView.setText(item.getLabel());
                subtitleView.setText(item.getToAddress());

                // The item and position are captured at bind time, so the listener gets the values
                // from the most recent bind of this holder.
                deleteButton.setOnClickListener(v -> onDeleteClicked(item, position, v));

                bindClickListener(rootView, position);
            }
        }

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.favorite_item_root);
            iconView = itemView.findViewById(R.id.favorite_icon);
            nameView = itemView.findViewById(R.id.favorite_name);
            titleView = itemView.findViewById(R.id.favorite_title);
            subtitleView = itemView.findViewById(R.id.favorite_subtitle);
            deleteButton = itemView.findViewById(R.id.delete_icon);
        }

        private void onDeleteClicked(OrderCacheItem item, int position,View view) {
            if (listener2 != null) listener2.onItemClick(item, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FavoriteViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<OrderCacheItem> items) {
        // Replaces the list reference without notifying RecyclerView, so the caller has to trigger
        // a refresh.
        this.items = items;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener2 = listener;
    }

    public void bindHolder(FavoriteViewHolder holder, int position) {
        // Indexes the list directly, so position must be below getItemCount.
        holder.bind(this.items.get(position), position);
    }

    public FavoriteViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_favorite_addressees_view, parent, false);
        return new FavoriteViewHolder(view);
    }
}
