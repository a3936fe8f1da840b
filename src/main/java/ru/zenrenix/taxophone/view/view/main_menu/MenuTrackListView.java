/*
 * Shows the stops of the currently selected draft order in a RecyclerView, with drag and swipe
 * handled by an ItemTouchHelper built on SwipeTouchCallback over the adapter. refreshViews copies
 * the draft's stops into this view's list and hands that list to the adapter. When the adapter
 * reports a change, the list is written back as the draft's stops and the route points are reset.
 * Row taps go to the Listener: row 0 means the suggested address, and any other row selects a stop
 * and reports an arrival pick.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.view.adapters.TrackAdapter;
import ru.zenrenix.taxophone.view.adapters.touch.SwipeTouchCallback;
import ru.zenrenix.taxophone.view.adapters.touch.ViewHolderAction;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuTrackListView extends BaseView implements TrackAdapter.OnChangedListener , ViewHolderAction
{
	private Listener listener;

	private TrackAdapter adapter;
	/**
	 * Starts empty and is replaced by a fresh copy on each refreshViews. onChanged writes this
	 * list back to the order.
	 */
	private List<AddressBeforeCreating> addresses = new ArrayList<>();
	private ItemTouchHelper touchHelper;

	public MenuTrackListView(Context context)
	{
		super(context);
		init();
	}

	public MenuTrackListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MenuTrackListView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void onAddressSelected(int position)
	{
		// Row 0 is the suggested-address entry, not a stop, so stop indexes are shifted by one.
		// Tapping row 3 selects stop index 2.
		if (position == 0)
		{
			if (listener != null)
			{
				listener.onPageClosed();
				listener.onSuggestedAddressPicked();
			}
		}
		else
		{
			// The selection is stored before the listener runs, so the arrival handler sees the
			// tapped stop.
			OrderManager.getInstance().setSelectedPosition(position - 1);

			if (listener != null)
			{
				listener.onPageClosed();
				listener.onArrivalAddressPicked();
			}
		}
	}

	private void init()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View rootView = inflater.inflate(R.layout.layout_menu_track_list_view, this, true);

		adapter = new TrackAdapter();
		adapter.setChangeListener(this);
		adapter.setDragHelper(this);

		RecyclerView recyclerView = rootView.findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);

		adapter.setOnItemSelectedListener((position) -> onAddressSelected(position));

		SwipeTouchCallback callback = new SwipeTouchCallback(this.adapter);
		touchHelper = new ItemTouchHelper(callback);

		touchHelper.attachToRecyclerView(recyclerView);
	}

	@Override
	public void refreshViews()
	{
		DraftOrder draftOrder = OrderManager.getInstance().getSelection();

		// If the stops are null, the previous list and adapter contents are kept. Copying into a
		// new list leaves the draft's own list untouched until onChanged.
		if (draftOrder.getStops() != null)
		{
			addresses = new ArrayList<>(draftOrder.getStops());
			adapter.setPoints(this.addresses);
			adapter.notifyDataSetChanged();
		}
	}

	public List<AddressBeforeCreating> getAddresses()
	{
		return addresses;
	}

	public boolean handleBack()
	{
		// Returns true only when the back press was passed to the listener. Otherwise false lets
		// the caller handle it.
		if (listener != null && isAttached())
		{
			listener.onBackRequested();
		}
		else
		{
			return false;
		}

		return true;
	}


	@Override
	public void onChanged()
	{
		List<AddressBeforeCreating> list = getAddresses();

		// The edited stops replace the draft's stops, then the route points are reset so points
		// from the old order are not kept.
		OrderManager.getInstance().getSelection().setStops(list);
		OrderManager.getInstance().resetRoutePoints();
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void apply(RecyclerView.ViewHolder viewHolder)
	{
		// The adapter calls this, once registered through setDragHelper, to start a manual drag of
		// the given row.
		touchHelper.startDrag(viewHolder);
	}

	public interface Listener
	{
		void onBackRequested();
		void onPageClosed();
		void onSuggestedAddressPicked();
		void onArrivalAddressPicked();
	}
}
