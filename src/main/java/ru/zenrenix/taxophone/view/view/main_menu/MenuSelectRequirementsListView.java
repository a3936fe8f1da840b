/*
 * Shows, in a RecyclerView, the tariffs that CrewRepository reports as inactive for the selected
 * crew type, and toggles a tariff's active state when its row is tapped. refreshViews builds a
 * fresh adapter and reloads the list. Clicks come back as positions: non-negative values index the
 * loaded list, while -100 and -200 go to the Listener's comment and phone callbacks only when
 * OrderManager permits them.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;

public class MenuSelectRequirementsListView extends DestroyableView
{
	private RequirementsAdapter3 adapter;
	private RecyclerView recyclerView;

	/**
	 * The list last given to the adapter; onItemClicked indexes into it, so it must match what the
	 * adapter shows.
	 */
	private List<Tariff> requirements;

	private Listener listener;
	private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

	public MenuSelectRequirementsListView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	public MenuSelectRequirementsListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MenuSelectRequirementsListView(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Position 3 toggles the fourth loaded tariff, -100 requests a comment and -200 requests a
	 * phone; any other negative value does nothing.
	 */
	private void onItemClicked(int position)
	{
		// Negative positions are the adapter's special rows
		if (position >= 0)
		{
			CrewRepository crewRepository = CrewRepository.getInstance();
			Tariff tariff = requirements.get(position);

			// Only tariffs with a positive id can be toggled. The same list is handed back, so a
			// toggled tariff stays listed until the next refresh.
			if (tariff.getId() > 0)
			{
				boolean newState = !crewRepository.isCrewActive(tariff);
				crewRepository.setCrewActive(tariff, newState);
				adapter.setRequirements(requirements);
				if (listener != null) listener.onRequirementToggled();
			}
		}
		else if (position == -100)
		{
			// The comment callback fires only while the route is editable.
			OrderManager orderManager = OrderManager.getInstance();

			if (orderManager.isRouteEditable())
			{
				if (listener != null) listener.onAddingComment();
			}
		}
		else if (position == -200)
		{
			// The phone callback fires only when ordering for a friend is allowed.
			OrderManager orderManager = OrderManager.getInstance();

			if (orderManager.isOrderForFriendAllowed())
			{
				if (listener != null) listener.onAddingPhone();
			}
		}
	}

	private void init()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		int layout = R.layout.layout_requirements_list;

		View view = inflater.inflate(layout, this, true);

		recyclerView = view.findViewById(R.id.requirements_recycler);

		// Logged once per construction, whichever constructor is used.
		AnalyticsManager.getInstance().logCancelReasonEvent();
	}

	/**
	 * Creates a new adapter on every refresh, replacing the previous one and its click listener.
	 */
	private void setupAdapter()
	{
		adapter = new RequirementsAdapter3(getContext());
		adapter.setOnItemSelectedListener((position) -> onItemClicked(position));

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(linearLayoutManager);

		recyclerView.setAdapter(adapter);
	}

	/**
	 * Needs setupAdapter to have run first, as refreshViews ensures, because it writes into the
	 * adapter.
	 */
	private void loadRequirements()
	{
		CrewType crewType = SelectionManager.getInstance().getSelected();

		requirements = CrewRepository.getInstance().getInactiveCrew(crewType);
		adapter.setRequirements(requirements);
	}

	@Override
	protected void refreshViews()
	{
		setupAdapter();
		loadRequirements();
	}

	@Override
	public void destroy()
	{

	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		releaseRecyclerView(recyclerView);
		// Once disposed, the composite stays disposed and cannot hold new subscriptions, even if
		// the view is attached again.
		if (disposables != null && !disposables.isDisposed())
		{
			disposables.dispose();
		}
	}

	private void releaseRecyclerView(RecyclerView recyclerView)
	{
		if (recyclerView != null) recyclerView.setAdapter(null);
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

    public interface Listener
	{
		void onRequirementToggled();
		void onAddingComment();
		void onAddingPhone();
	}
}
