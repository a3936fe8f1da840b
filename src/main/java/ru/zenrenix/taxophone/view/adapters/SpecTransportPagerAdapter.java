/*
 * Pages through orders, creating one SelectedCrewInfoFragment per page from that order's id. Each
 * fragment created is also kept in a list that callers read with getFragments and empty with
 * clearFragments.
 */
package ru.zenrenix.taxophone.view.adapters;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.view.crew.SelectedCrewInfoFragment;

public class SpecTransportPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<Order> items;
    private List<SelectedCrewInfoFragment> fragments = new ArrayList<>();

    public SpecTransportPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        SelectedCrewInfoFragment f = SelectedCrewInfoFragment.newInstance(items.get(position).getId());
        // Every call appends a new entry, and only clearFragments removes entries.
        fragments.add(f);

        return f;
    }

    public void setItems(List<Order> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // The count follows the list given to setItems, so setItems has to be called before the
        // pager asks for a count.
        return items.size();
    }

    public void clearFragments() {
        fragments.clear();
    }

    public List<SelectedCrewInfoFragment> getFragments() {
        return fragments;
    }
}
