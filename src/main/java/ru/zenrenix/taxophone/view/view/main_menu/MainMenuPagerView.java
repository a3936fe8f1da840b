/*
 * A custom view that hosts a smooth-scrolling ViewPager whose adapter depends on the work mode:
 * FULL uses the pre-order pages adapter, and FAST or any other value uses the payment and
 * requirements adapter. Page selections are pushed into a PublishSubject, debounced by 100 ms and
 * delivered on the Android main thread to the PagerListener. Callers set the listeners and work
 * mode, then call refreshViews, which builds the adapter. onStart, onStop and onResume forward to
 * that adapter, and onStop also disposes the page subscription, which refreshViews re-creates.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.adapters.DestroyablePagerAdapter;
import ru.zenrenix.taxophone.view.adapters.PaymentRequirementsPagesAdapter;
import ru.zenrenix.taxophone.view.adapters.PreOrderMenuPagesAdapter;
import ru.zenrenix.taxophone.view.view.SmoothScrollableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MainMenuPagerView extends BaseView {

	private SmoothScrollableViewPager pager;
	private io.reactivex.disposables.Disposable subscription;
	private io.reactivex.subjects.PublishSubject<Integer> pageSubject;
	private WorkMode workMode;
	private PagerListener listener;
	/**
	 * Forces a new adapter of the same type on the next rebuild, and is cleared once one is built.
	 */
	private boolean needsRebuild;
	private MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener;
	private MenuRequirementsAndPreOrderTimeView.Listener requirementsAndPreOrderListener;
	private MenuSelectRequirementsListView.Listener requirementsListener;
	private MenuSelectPreOrderView.Listener preOrderListener;

	private DestroyablePagerAdapter adapter;

	public MainMenuPagerView(Context context) {
		super(context);
		// The subject must exist before initViews, because initViews subscribes to it.
		this.pageSubject = io.reactivex.subjects.PublishSubject.create();
		this.initViews();
	}

	public MainMenuPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.pageSubject = io.reactivex.subjects.PublishSubject.create();
		this.initViews();
	}

	public MainMenuPagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.pageSubject = io.reactivex.subjects.PublishSubject.create();
		this.initViews();
	}

	private void notifyPageSelected(Integer position) throws Exception {
		if (listener != null)
			listener.onPageSelected(position);
	}

	private void initViews() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_pager, this, true);
		pager = (SmoothScrollableViewPager) root.findViewById(R.id.menu_pager);

		subscribePageUpdates();
	}

	private ViewPager.OnPageChangeListener getFastPageChangeListener() {
		return new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				pageSubject.onNext(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
	}

	private void rebuildAdapter() {
		// Only reached with a non-null workMode, which refreshViews checks first.
		switch (workMode) {
			case FULL:
				if (!(adapter instanceof PreOrderMenuPagesAdapter) || needsRebuild) {
					// Listeners are passed in when the adapter is built, so listeners changed
					// later only reach the pages after a mode switch or markAdapterDirty followed
					// by refreshViews.
					adapter = new PreOrderMenuPagesAdapter(getContext(), paymentOptionsListener, requirementsListener, preOrderListener);
					pager.setAdapter(adapter);
					needsRebuild = false;
				}
				break;
			case FAST:
			default:
				if (!(adapter instanceof PaymentRequirementsPagesAdapter) || needsRebuild) {
					adapter = new PaymentRequirementsPagesAdapter(getContext(), paymentOptionsListener, requirementsAndPreOrderListener);
					pager.setAdapter(adapter);
					needsRebuild = false;
				}
				break;
		}
		// Runs whether the adapter was replaced or kept.
		adapter.refresh();
		// Routes each page selection from the pager into pageSubject.
		pager.addOnPageChangeListener(getFastPageChangeListener());
	}

	// Forwards selected page positions to the listener
	private void subscribePageUpdates() {
		// Debouncing keeps only the last position of a quick burst: selecting page 1 and then page
		// 2 within 100 ms notifies only 2.
		subscription = pageSubject
				.debounce(100L, TimeUnit.MILLISECONDS)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doOnNext(this::notifyPageSelected)
				.subscribe();
	}

	@Override
	public void refreshViews() {
		// Resubscribes after onStop has disposed the subscription, so updates resume on the next
		// refresh.
		if (subscription == null || subscription.isDisposed())
			subscribePageUpdates();
		// Without a work mode, no adapter is built yet.
		if (workMode != null)
			rebuildAdapter();
	}

	public void markAdapterDirty() {
		needsRebuild = true;
	}

	public boolean handleBack() {
		// Returns true only when a listener handled the back press while the view is attached.
		if (listener != null && isAttached()) {
			listener.onMenuCancelled();
			return true;
		}
		return false;
	}

	public void onStart() {
		// Requires an adapter built by refreshViews with a work mode set; before that, adapter is
		// null.
		adapter.onStart();
	}

	public void onStop() {
		adapter.onStop();
		if (subscription != null && !subscription.isDisposed())
			subscription.dispose();
	}

	public void onResume() {
		adapter.onResume();
	}

	public void setListener(PagerListener listener) {
		this.listener = listener;
	}

	public void setPaymentOptionsListener(MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener) {
		this.paymentOptionsListener = paymentOptionsListener;
	}

	public void setPreOrderListener(MenuSelectPreOrderView.Listener preOrderListener) {
		this.preOrderListener = preOrderListener;
	}

	/**
	 * Writes the same field as setRequirementsPreOrderListener.
	 */
	public void setRequirementsListListener(MenuRequirementsAndPreOrderTimeView.Listener listListener) {
		this.requirementsAndPreOrderListener = listListener;
	}

	public void setRequirementsListener(MenuSelectRequirementsListView.Listener requirementsListener) {
		this.requirementsListener = requirementsListener;
	}

	public void setRequirementsPreOrderListener(MenuRequirementsAndPreOrderTimeView.Listener requirementsPreOrderListener) {
		this.requirementsAndPreOrderListener = requirementsPreOrderListener;
	}

	public void setScrollable(boolean isScrollable) {
		// Calls setScrollable only when the state actually changes.
		if (pager.isScrollable() != isScrollable) {
			pager.setScrollable(isScrollable);
		}
	}

	public void setSelectedPage(int pageId) {
		// With card payment allowed, pages from PAYMENT_OPTIONS_PAGE to REQUIREMENTS_PAGE are
		// accepted. Otherwise, with cash allowed, pages up to PRE_ORDER_TIME_PAGE are accepted.
		// Any other request is ignored.
		if (OrderManager.getInstance().isCardPaymentAllowed() ? pageId >= PaymentRequirementsPagesAdapter.PAYMENT_OPTIONS_PAGE && pageId <= PaymentRequirementsPagesAdapter.REQUIREMENTS_PAGE : OrderManager.getInstance().isCashPaymentAllowed() && pageId >= PaymentRequirementsPagesAdapter.PAYMENT_OPTIONS_PAGE && pageId <= PreOrderMenuPagesAdapter.PRE_ORDER_TIME_PAGE) {
			pager.setCurrentItem(pageId);
		}
	}

	public void setWorkMode(WorkMode workMode) {
		// Takes effect on the next refreshViews.
		this.workMode = workMode;
	}

	public enum WorkMode {
		FAST,
		FULL
	}

	public interface PagerListener {
		void onPageSelected(int position);
		void onMenuCancelled();
	}
}
