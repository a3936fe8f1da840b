/*
 * Inflates its own layout, then hosts one content view and records whether it is a comment view or
 * a phone view. On back, it tells the listener which kind is showing, and consumes the press only
 * when a listener is set and isAttached() is true.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuRequirementAdditionalView
    extends BaseView
{
    private RequirementListener listener;
    private RequirementType requirementType;

    public MenuRequirementAdditionalView(Context context)
    {
        super(context);
        inflateLayout();
    }

    public MenuRequirementAdditionalView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout();
    }

    public MenuRequirementAdditionalView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * Each constructor calls this, so every instance inflates the layout once and attaches it to
     * itself.
     */
    private void inflateLayout()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    @Override
    protected void refreshViews()
    {
    }

    public void setContentView(View contentView)
    {
        // A null view leaves both the shown content and the recorded type unchanged.
        if(contentView == null)
        {
            return;
        }

        // Any other view type keeps the previous type, so handleBack still reports the earlier
        // kind.
        if(contentView instanceof MenuCommentView)
        {
            requirementType = RequirementType.COMMENT;
        }
        else if(contentView instanceof PhoneToDialView)
        {
            requirementType = RequirementType.PHONE;
        }

        replaceContainerView(R.id.root, contentView);
    }

    /**
     * Returns true even when no type was recorded yet; then no listener method fires.
     */
    public boolean handleBack()
    {
        if(listener == null || !isAttached())
        {
            return false;
        }

        if(requirementType == RequirementType.COMMENT)
        {
            listener.onCommentSelected();
        }
        else if(requirementType == RequirementType.PHONE)
        {
            listener.onPhoneRequested();
        }

        return true;
    }

    public void setListener(RequirementListener listener)
    {
        this.listener = listener;
    }

    public interface RequirementListener
    {
        void onCommentSelected();
        void onPhoneRequested();
    }

    public enum RequirementType
    {
        COMMENT, PHONE
    }
}
