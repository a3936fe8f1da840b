/*
 * Combines a comment field and a footer button for finishing an order. Construction only inflates
 * the layout and finds both children. The hint, the text watcher that forwards each edit to the
 * CommentListener, and the button colors are applied in refreshViews. So a listener must be set
 * before refreshViews runs and the user starts typing.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class FinishOrderCommentAndButtonView extends BaseView {

    private FooterButtonView button;
    private EditText commentInput;
    private CommentListener listener;

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        final View root = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_finish_order_activity_comment_and_button_view, this, true);

        commentInput = root.findViewById(R.id.finish_order_comment);
        button = root.findViewById(R.id.finish_order_button);
    }

    private void setupCommentWatcher(){
        commentInput.setHint(R.string.finish_order_comment_hint);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports the full current text, not just the changed range, on every change.
                listener.onCommentChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupButtonStyle(){
        button.setTextColor(R.color.accent_button_text_color);
        button.setBackgroundRes(R.drawable.selector_accent_button);
    }

    @Override
    protected void refreshViews() {
        setupCommentWatcher();
        setupButtonStyle();
    }

    /**
     * Clicks are routed to the inner button, not to this view itself.
     */
    public void setButtonClickListener(OnClickListener listener) {
        button.setClickListener(listener);
    }

    public void setButtonText(int textRes) {
        button.setText(textRes);
    }

    /**
     * Disabling locks the comment field and puts the button into its in-progress state; enabling
     * reverses both.
     */
    @Override
    public void setEnabled(boolean enabled) {
        commentInput.setEnabled(enabled);
        button.setInProgress(!enabled);
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public interface CommentListener {

        void onCommentChanged(String text);

    }
}
