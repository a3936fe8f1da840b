/*
 * Abstract BaseView subclass that adds a destroy() hook each concrete subclass must implement. Its
 * constructors simply forward to the matching BaseView constructors.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.base.BaseView;

public abstract class DestroyableView extends BaseView {

    public DestroyableView(Context context) {
        super(context);
    }

    public DestroyableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DestroyableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void destroy();
}
