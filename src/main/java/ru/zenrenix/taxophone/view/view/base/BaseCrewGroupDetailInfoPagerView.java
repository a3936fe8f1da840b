/*
 * Inflates a pager layout into this view and connects its ViewPager to a fragment-backed
 * MenuPagerAdapter while recording the selected page index. setupViews drives the order: it
 * inflates, finds the pager, builds the adapter, then attaches the page listener and hands the
 * adapter to the pager. That order matters because setupPageListener reads the adapter field. The
 * indicator, listener and selected crew type are only stored here, in protected fields.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.view.adapters.MenuPagerAdapter;
import ru.zenrenix.taxophone.view.view.cancel.OrderSelection;

public abstract class BaseCrewGroupDetailInfoPagerView extends BaseView {
    protected ViewPager pager;
    protected TabLayout indicator;
    protected MenuPagerAdapter adapter;
    protected CrewGroupDetailListener listener;
    protected CrewType selectedCrewType;
    /**
     * Index of the last page reported by onPageSelected; it holds the int default 0 until the
     * first page change.
     */
    protected int selectedPosition;

    public BaseCrewGroupDetailInfoPagerView(Context context) {
        super(context);
    }

    public BaseCrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCrewGroupDetailInfoPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The layout is inflated with attachToRoot true, so the pager is searched for among this
     * view's own children.
     */
    protected void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        pager = (ViewPager) view.findViewById(R.id.pager);

        setupAdapter();
        setupPageListener();
    }

    /**
     * The adapter is built only when the context is an AppCompatActivity, which supplies the
     * support fragment manager. With any other context the field stays null, and the pager is
     * later given that null adapter.
     */
    protected void setupAdapter() {
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            adapter = new MenuPagerAdapter(activity.getSupportFragmentManager());
        }
    }

    protected void setupPageListener() {
        ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For example, selecting the third page stores 2.
                selectedPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(pagerListener);
        pager.setAdapter(adapter);
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setListener(CrewGroupDetailListener listener) {
        this.listener = listener;
    }

    public void setSelectedCrewType(CrewType selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
    }

    public interface CrewGroupDetailListener {
        void setDisplayingType(OrderSelection newSelection);
        void onCrewGroupsChanged();
        void onBackRequested();
    }
}
