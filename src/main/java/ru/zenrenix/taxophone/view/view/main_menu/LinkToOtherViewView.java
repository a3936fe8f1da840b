/*
 * Shows one text link whose string resource is set through setTextResource and shown by
 * refreshViews with ellipsis characters removed.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Кнопка для перехода на другой экран
 */
public class LinkToOtherViewView extends BaseView {

    /**
     * Zero until setTextResource is called; refreshViews looks it up with getString, so it must
     * hold a string resource id by then.
     */
    private int textResource;

    public LinkToOtherViewView(Context context) {
        super(context);
        inflateLayout();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_link_to_other_view_view, this, true);
    }


    @Override
    public void refreshViews() {
        TextView linkView = findViewById(R.id.link_view);

        String text = getResources().getString(textResource);
        // Removes every "…" character, e.g. "More…" becomes "More".
        if (text.contains("…")) {
            text = text.replace("…", "");
        }

        linkView.setText(text);
    }

    /**
     * @param textResource Константа текста кнопки
     */
    public void setTextResource(int textResource) {
        this.textResource = textResource;
    }
}
