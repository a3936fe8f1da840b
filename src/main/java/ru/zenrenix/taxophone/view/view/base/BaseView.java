/*
 * Abstract layer over CustomViewsControllerView that adds only the three standard View
 * constructors, each passing its arguments unchanged to the parent.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

public abstract class BaseView extends CustomViewsControllerView {
    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
