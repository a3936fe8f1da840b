/*
 * Tab strip whose tab icons take one of two tints. addTabs builds one tab per title, tag and icon
 * and tints each icon in the disabled color. updateTabColor later retints a given tab's icon to
 * the accent color when selected, or back to the disabled color when not.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

public class ColoredTabLayout extends TabLayout {

    public ColoredTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColoredTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addTabs(String[] titles, String[] tags, Drawable[] icons) {
        int disabledColor = ContextCompat.getColor(getContext(), R.color.disabled_marker_color);

        // Nothing is added unless all three arrays are present and equally long; for three titles,
        // three tags and two icons the method returns without adding any tab.
        if (titles == null || tags == null || icons == null) return;
        if (titles.length != tags.length || tags.length != icons.length || icons.length != titles.length)
            return;

        for (int tabIndex = 0; tabIndex < titles.length; tabIndex++) {
            TabLayout.Tab tab = newTab();
            tab.setText(titles[tabIndex]);
            tab.setTag(tags[tabIndex]);
            tab.setIcon(icons[tabIndex]);
            Drawable icon = tab.getIcon();
            if (icon != null) {
                icon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
            }
            addTab(tab);
        }
    }

    public void updateTabColor(TabLayout.Tab currentTab, boolean selected) {
        if (currentTab == null) return;

        int color;
        if (selected) {
            color = ContextCompat.getColor(getContext(), R.color.accent);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.disabled_marker_color);
        }
        Drawable icon = currentTab.getIcon();
        // Tabs without an icon are left unchanged.
        if (icon == null) return;

        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

}
