/*
 * Pages through one ImageFragment per guide option. The page count is the size of CacheManager's
 * options list, taken once in the constructor, so later changes to that list do not change the
 * count.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.provider.guide2.CacheManager;
import ru.zenrenix.taxophone.view.crew.ImageFragment;

public class ServicePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private int count;

    public ServicePagerAdapter(FragmentManager fm) {
        super(fm);
        count = CacheManager.getInstance().getOptions().size();
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newGuidesInstance(position);
    }

    @Override
    public int getCount() {
        return count;
    }
}
