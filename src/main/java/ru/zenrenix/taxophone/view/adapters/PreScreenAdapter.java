/*
 * Lays out one row of buttons on a pre-order screen: a search button first, followed by one button
 * per cached recent or favorite address. setItems always puts a header item with server id 0 at
 * the front. Items whose server id is not 0 are drawn with the recent-address layout; the rest use
 * the search layout. Each bind adds the item's measured width to a running total. When the last
 * position is bound and the total is still below the screen width minus padding, the spare width
 * is shared equally among all created item views.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.GisNames;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

/**
 * Spacing between buttons comes from SpacingItemDecoration, which the caller adds to the
 * RecyclerView.
 */
public class PreScreenAdapter extends SelectableAdapter {

    private List<OrderCacheItem> items = new ArrayList<>();

    /**
     * Every item view that createItemViewHolder has inflated; stretchViews widens these.
     */
    private List<View> views = new ArrayList<>();

    /**
     * Usable row width: the screen width minus small_margin on each side, for example 1080 - 2 *
     * 16 = 1048 px.
     */
    private int maxWidth;
    /**
     * Sum of the measured widths of all items bound so far; it is added to on every bind.
     */
    private int totalWidth;

    public PreScreenAdapter() {
        int padding = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.small_margin);
        maxWidth = Dimens.getScreenWidth();
        maxWidth -= padding * 2;
    }

    @Override
    public int getItemCount() {
        return (null != items) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is an address item with a server id; type 1 is the search header, whose
        // server id is 0.
        return (items.get(position).getServerId() != 0) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((PreScreenViewHolder) holder, position);
    }

    /**
     * Sets the width to the view's measured width plus the given extra; views without layout
     * params are skipped.
     */
    private void setViewWidth(View view, int width) {

        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (null != params) {
            int newWidth = AnimationHelper.measureWidth(view);
            params.width = width + newWidth;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    public void setItems(List<OrderCacheItem> items) {
        this.items = items;
        // The header is added after the list is stored, so it also goes into the caller's list
        // unless that list is null.
        insertFavoriteHeader();
        notifyDataSetChanged();
    }

    private void insertFavoriteHeader() {
        if (null == items) {
            items = new ArrayList<>();
        }

        OrderCacheItem item = new OrderCacheItem();
        item.setServerId(0);

        // Whether an equal header is already present depends on OrderCacheItem.equals. If it is
        // not, the header goes to position 0, so three addresses become four items with search
        // first.
        if (!items.contains(item)) {
            items.add(0, item);
        }
    }

    public void bindItemViewHolder(PreScreenViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    // Spreads the free space of the row evenly over all created item views
    private void stretchViews() {
        // Example: with maxWidth 1048, totalWidth 748 and 3 views, each view gets 100 px extra.
        // Integer division drops the remainder, and nothing changes unless the result is above
        // zero.
        int widthAdd = (maxWidth - totalWidth) / views.size();

        if (widthAdd > 0) {
            for (View v : views) {
                if (null != v) {
                    setViewWidth(v, widthAdd);
                }
            }
        }
    }

    public PreScreenViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if (viewType == 0) {
            itemView = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.list_item_pre_screen_recent_address, parent, false);
        } else {
            itemView = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.list_item_pre_screen_search_address, parent, false);
        }

        if (!views.contains(itemView)) {
            views.add(itemView);
        }
        return new PreScreenViewHolder(itemView);
    }

    class PreScreenViewHolder extends RecyclerView.ViewHolder {

        private Button button;

        PreScreenViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView;
        }

        void bind(OrderCacheItem item, int position) {
            // A sort key longer than 20 characters is shortened with an ellipsis and shown with a
            // star icon on the left. Without a sort key the plain label is shown with no icon.
            boolean isFavorite = (items.get(position).getServerId() != 0);

            if (isFavorite) {
                if (null != item) {
                    if (!TextUtils.isEmpty(item.getSortKey())) {
                        int sortKeyLen = item.getSortKey().length();
                        String sortKeyCommonText = item.getSortKey();

                        if (sortKeyLen > 20) {
                            sortKeyCommonText = GisNames.truncateWithEllipsis(sortKeyCommonText, 20);
                        }
                        button.setText(sortKeyCommonText);
                        Drawable stars = DrawableUtils.getDrawable(R.drawable.icon_favorites);
                        button.setCompoundDrawablesWithIntrinsicBounds(stars, null, null, null);
                    } else {
                        button.setText(item.getLabel());
                        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                }
            } else {
                // When the header is the only item, the search button fills the row; otherwise it
                // wraps its content.
                ViewGroup.LayoutParams params = (items.size() == 1) ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                button.setLayoutParams(params);

                button.setText(R.string.pre_screen_search);
                Drawable search = DrawableUtils.getDrawable(R.drawable.ic_pre_screen_search);
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, search, null);
            }

            bindClickListener(button, position);
            // The item is measured after its text and icons are set, so its width is the one it
            // will show.
            totalWidth += AnimationHelper.measureWidth(itemView);

            // Stretching is tried only once the last position is bound, when the running total
            // includes the whole row.
            if (position == items.size() - 1) {

                if (totalWidth < maxWidth) {
                    stretchViews();
                }
            }
        }
    }

    /**
     * Adds the given dimension as right-hand space after every item and nothing on the other
     * sides.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(Context context, int dimenResId) {
            spacing = (int) context.getResources().getDimension(dimenResId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, spacing, 0);
        }
    }
}
