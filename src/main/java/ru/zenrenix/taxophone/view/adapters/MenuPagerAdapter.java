/*
 * Supplies one CrewGroupDetailInfoFragment page per crew type to a ViewPager, reusing any fragment
 * it has already built for the same crew type id. getItem looks the crew type up in the fragments
 * list and creates and stores a new fragment only when none matches. getCount follows the list
 * given to setItems.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.view.crew.CrewGroupDetailInfoFragment;

public class MenuPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<CrewType> items;
    /**
     * Grows by one fragment for each crew type id first requested through getItem. Entries are
     * never removed here.
     */
    private List<CrewGroupDetailInfoFragment> fragments = new ArrayList<>();

    public MenuPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private CrewGroupDetailInfoFragment findFragment(CrewType crewType) {
        if (fragments == null || crewType == null) {
            return null;
        }

        for (CrewGroupDetailInfoFragment fragment : fragments) {
            if (fragment != null
                    && fragment.getCrewGroup() != null
                    && fragment.getCrewGroup().getCrewTypeId().equals(crewType.getCrewTypeId())) {
                return fragment;
            }
        }

        return null;
    }

    @Override
    public Fragment getItem(int position) {
        CrewType crewType = items.get(position);

        // Reuse a fragment already created for the same crew type
        CrewGroupDetailInfoFragment fragment = findFragment(crewType);
        if (fragment != null) {
            return fragment;
        } else {
            CrewGroupDetailInfoFragment newFragment = CrewGroupDetailInfoFragment.newInstance(crewType);
            fragments.add(newFragment);
            return newFragment;
        }
    }

    public void setItems(List<CrewType> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }
}
