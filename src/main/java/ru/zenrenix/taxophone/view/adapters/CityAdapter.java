/*
 * Shows cities in a RecyclerView. Each row is inflated from the city layout and filled from the
 * GeoObject at its position, with favorites tinted in the accent color. Clicks are wired through
 * the selectable base adapter. setCities replaces the whole list and redraws every row.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class CityAdapter extends SelectableAdapter {

	class CityViewHolder extends RecyclerView.ViewHolder {

		private TextView titleView;
		private ViewGroup root;

		CityViewHolder(View itemView) {
			super(itemView);
			root = (ViewGroup) itemView.findViewById(R.id.item_city_view);
			titleView = (TextView) itemView.findViewById(R.id.item_city_title);
		}

		/**
		 * Colors are resolved from the adapter's context, so that context must be non-null by the
		 * time rows bind.
		 */
		void bind(GeoObject item, int position) {
			titleView.setText(item.getName());
			titleView.setTextColor(item.isFavorite() ? ContextCompat
					.getColor(context, R.color.accent) : ContextCompat.getColor(context, R.color.primary_text_color));
			// Passes the row position so the base class can tie clicks on the row container to
			// this item.
			bindClickListener(root, position);
		}

	}

	public CityViewHolder createCityViewHolder(ViewGroup parent, int viewType) {
		return new CityViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false));
	}

	private List<GeoObject> crews = new ArrayList<>();
	private Context context;

	public CityAdapter(Context context) {
		this.context = context;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever creates CityViewHolder instances.
		bindItem((CityViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return crews.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createCityViewHolder(parent, viewType);
	}

	public void setCities(List<GeoObject> crews) {
		// Keeps the caller's list reference rather than a copy.
		this.crews = crews;
		notifyDataSetChanged();
	}

	public void bindItem(CityViewHolder holder, int position) {
		GeoObject item = crews.get(position);

		holder.bind(item, position);
	}
}
