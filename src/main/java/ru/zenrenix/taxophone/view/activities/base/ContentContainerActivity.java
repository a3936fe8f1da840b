/*
 * Helpers that place a view into a container found by resource id. replaceView moves one view to
 * the end, while setContentView2 clears the container first.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;

public abstract class ContentContainerActivity extends BaseFragmentActivity {

    protected void replaceView(int viewGroupResourceId, View view) {
        ViewGroup viewGroup = findViewById(viewGroupResourceId);
        // If the view is already a child here, removing it lets addView put it back as the last
        // child.
        viewGroup.removeView(view);

        viewGroup.addView(view);
        viewGroup.requestLayout();
        viewGroup.invalidate();
    }

    protected void setContentView2(int viewGroupResourceId, View view) {
        ViewGroup viewGroup = findViewById(viewGroupResourceId);
        viewGroup.removeAllViews();
        viewGroup.addView(view);
    }
}
