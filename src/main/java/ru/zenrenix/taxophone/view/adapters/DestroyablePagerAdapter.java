package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.DestroyableView;

public abstract class DestroyablePagerAdapter extends PagerAdapter {

    public static final int PAYMENT_OPTIONS_PAGE = 0;
    public static final int REQUIREMENTS_PAGE = 1;
    public static final int PRE_ORDER_TIME_PAGE = 2;

    protected final List<BaseView> views = new ArrayList<>();

    // positions of the payment options, requirements and pre-order pages
    protected int currentPage = PAYMENT_OPTIONS_PAGE;
    protected int optionsEnabled = REQUIREMENTS_PAGE;
    protected int optionsMode = PRE_ORDER_TIME_PAGE;

    // Pages after the payment options move up when the options are hidden
    protected void refreshOptionsState() {
        boolean optionsShown = SessionManager.getInstance().isNotBlocked();
        currentPage = PAYMENT_OPTIONS_PAGE;
        optionsEnabled = optionsShown ? REQUIREMENTS_PAGE : PAYMENT_OPTIONS_PAGE;
        optionsMode = optionsEnabled + 1;
    }

    // Pages are destroyed and added again on every refresh, so each view refreshes when attached
    public void refresh() {
        notifyDataSetChanged();
    }

    public void onStart() {
        refresh();
    }

    public void onResume() {
        refresh();
    }

    public void onStop() {
        for (BaseView view : views) {
            if (view instanceof DestroyableView) {
                ((DestroyableView) view).destroy();
            }
        }
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
