/*
 * Container view that shows a caller-supplied list of ImageViews inside a layout chosen at
 * runtime. Calls must run in order: setRootViewLayoutResource, then inflateLayout, then
 * setImageViewDrawable and refreshViews. Before inflateLayout has found the container,
 * refreshViews does nothing.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CustomMapMarkerView extends BaseView {

    private ViewGroup container;
    /**
     * Zero until setRootViewLayoutResource is called, so it must be set before inflateLayout.
     */
    private int rootViewLayoutRes;
    private List<ImageView> list = new ArrayList<>();

    public CustomMapMarkerView(Context context) {
        super(context);
    }

    public CustomMapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void refreshViews() {
        if (container == null) return;
        // Clearing first makes each refresh show exactly the current list instead of appending to
        // earlier views.
        container.removeAllViews();
        for (ImageView view : list) {
            container.addView(view);
        }
    }

    public void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(rootViewLayoutRes, this, true);
        container = findViewById(R.id.marker_with_custom_view_container);
    }

    public void setImageViewDrawable(List<ImageView> list) {
        this.list = list;
    }

    public void setRootViewLayoutResource(int layoutRes) {
        rootViewLayoutRes = layoutRes;
    }

}
