/*
 * Builds the pages of a pager from a payment options view and a requirements and pre-order time
 * view. It sits on top of DestroyablePagerAdapter, which holds the views list and the currentPage
 * and optionsEnabled index fields. The constructor fills the list once, only while it is empty.
 * instantiateItem maps a pager position to one of those views and adds it to the container.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuRequirementsAndPreOrderTimeView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPaymentOptionsView;

public class PaymentRequirementsPagesAdapter extends DestroyablePagerAdapter {

    public PaymentRequirementsPagesAdapter(Context context,
                                           MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener,
                                           MenuRequirementsAndPreOrderTimeView.Listener orderRequirementsListener) {

        if (this.views.isEmpty()) {
            this.refreshOptionsState();

            // The payment options page is added only when the session is not blocked.
            if (SessionManager.getInstance().isNotBlocked()) {
                MenuSelectPaymentOptionsView optionsView = new MenuSelectPaymentOptionsView(context);
                optionsView.setListener(paymentOptionsListener);
                this.views.add(this.currentPage, optionsView);
            }

            MenuRequirementsAndPreOrderTimeView requirementsView = new MenuRequirementsAndPreOrderTimeView(context);
            requirementsView.setListener(orderRequirementsListener);
            this.views.add(this.optionsEnabled, requirementsView);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A position equal to neither currentPage nor optionsEnabled falls back to the view at
        // currentPage.
        BaseView view = (position == this.currentPage)
                ? this.views.get(this.currentPage)
                : (position == this.optionsEnabled)
                ? this.views.get(this.optionsEnabled)
                : this.views.get(this.currentPage);

        container.addView(view);
        return view;
    }
}
