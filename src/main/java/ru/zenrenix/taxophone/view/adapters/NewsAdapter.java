/*
 * Shows news items in a RecyclerView, each row with a title and a date formatted through the
 * context passed to the constructor. The row's icon and date colour depend on whether the item has
 * been read. setItems swaps the list and calls notifyDataSetChanged, so rows refresh at once.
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

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.news2.NewsItem;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class NewsAdapter extends SelectableAdapter {
    private List<NewsItem> items = new ArrayList<>();

    /**
     * Used only for formatting dates. Icon and colour lookups use the application context instead.
     */
    private Context context;

    public NewsAdapter(Context context) {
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
        bindHolder((NewsViewHolder) holder, position);
    }

    public void setItems(List<NewsItem> items) {
        this.items = items;
        // Without this call, RecyclerView would keep showing the old rows until some other change
        // triggered a rebind.
        notifyDataSetChanged();
    }

    public void bindHolder(NewsViewHolder holder, int position) {
        holder.bind(this.items.get(position), position);
    }

    public NewsViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false);
        return new NewsViewHolder(view);
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup rootView;
        private TextView titleView;
        private TextView dateView;
        private ImageView iconView;

        NewsViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.item_news_view);
            titleView = view.findViewById(R.id.item_news_title);
            dateView = view.findViewById(R.id.item_news_date);
            iconView = view.findViewById(R.id.item_news_icon);
        }

        void bind(NewsItem item, int position) {
            titleView.setText(item.getTitle());

            dateView.setText(item.formatDate(context));

            // Read items get the inactive icon and the secondary text colour for the date, and
            // unread ones get a themed active icon and an accent date. Both branches set the icon
            // and the colour, so a recycled row never keeps the previous item's state.
            if (item.isRead()) {
                iconView.setImageDrawable(ContextCompat.getDrawable(TaxophoneApplication.getAppContext(), R.drawable.icon_news_inactive_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getAppContext(), R.color.secondary_text_color));
            } else {
                iconView.setImageDrawable(DrawableUtils.getThemedDrawable(R.drawable.icon_news_active_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getAppContext(), R.color.accent));
            }

            bindClickListener(rootView, position);
        }
    }
}
