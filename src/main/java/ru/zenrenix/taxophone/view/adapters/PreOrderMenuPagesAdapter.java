/*
 * Builds up to three pager pages: payment options, a requirements list and a pre-order time
 * picker, each included only when its condition holds. It uses the views list and index fields
 * from DestroyablePagerAdapter. The three conditions are read once in the constructor, from
 * SessionManager, CrewRepository and OrderManager, after refreshOptionsState runs, and the list is
 * filled only while it is empty. instantiateItem returns the view whose index equals the page
 * number and adds it to the container.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

public class PreOrderMenuPagesAdapter extends DestroyablePagerAdapter {

    public PreOrderMenuPagesAdapter(Context context,
                                    MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener,
                                    MenuSelectRequirementsListView.Listener orderRequirementsListener,
                                    MenuSelectPreOrderView.Listener preOrderTimeListener) {

        if (this.views.isEmpty()) {
            this.refreshOptionsState();
            boolean isNotBlocked = SessionManager.getInstance().isNotBlocked();
            boolean hasCrew = CrewRepository.getInstance().hasAnyCrew();
            boolean canPreOrder = OrderManager.getInstance().isRouteVisible();

            if (isNotBlocked) {
                MenuSelectPaymentOptionsView optionsView = new MenuSelectPaymentOptionsView(context);
                optionsView.setListener(paymentOptionsListener);
                views.add(currentPage, optionsView);
            }

            if (hasCrew) {
                MenuSelectRequirementsListView requirementsListView = new MenuSelectRequirementsListView(context);
                requirementsListView.setListener(orderRequirementsListener);
                // The requirements list takes the optionsEnabled slot when the payment options
                // page exists, and otherwise the currentPage slot, as happens when the session is
                // blocked.
                views.add(isNotBlocked ? optionsEnabled : currentPage, requirementsListView);
            }

            if (canPreOrder) {
                MenuSelectPreOrderView preOrderTimeView = new MenuSelectPreOrderView(context);
                preOrderTimeView.setListener(preOrderTimeListener);
                // The pre-order page is inserted at optionsMode regardless of which pages came
                // before it.
                views.add(optionsMode, preOrderTimeView);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pageNumber) {
        BaseView view;

        if (pageNumber == currentPage) {
            view = views.get(currentPage);
        } else if (pageNumber == optionsEnabled) {
            view = views.get(optionsEnabled);
        } else if (pageNumber == optionsMode) {
            view = views.get(optionsMode);
        } else {
            view = views.get(currentPage);
        }

        container.addView(view);
        return view;
    }

}
