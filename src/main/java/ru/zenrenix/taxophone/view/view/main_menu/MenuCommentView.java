/*
 * Shows an editable text field for the crew's order comment, inflated from a layout into this view
 * and visible only when the order manager reports an editable route. refreshViews loads the stored
 * crew comment, places the cursor at its end, stops the activity window from adjusting for the
 * keyboard, shows the keyboard and focuses the field. Detaching puts the window back into pan
 * mode. The keyboard's done action notifies the registered listener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

@SuppressLint("AppCompatCustomView")
public class MenuCommentView extends BaseView {
	/**
	 * May be null; the done action is then still consumed but nobody is notified.
	 */
	private CommentListener listener;

	private EditText commentView;

	public MenuCommentView(Context context) {
		super(context);
		initViews();
	}

	public MenuCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MenuCommentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Returns true only for the done action, so the editor treats it as handled; other actions get
	 * default handling.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (listener != null)
				listener.onDone();
			return true;
		} else {
			return false;
		}
	}

	private void initViews() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);
		commentView = (EditText) root.findViewById(R.id.menu_comment);
		commentView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		commentView.setRawInputType(InputType.TYPE_CLASS_TEXT);
		updateVisibility();
		setupEditorAction();
	}

	/**
	 * Checked only once, during construction; INVISIBLE keeps the field's space in the layout.
	 */
	private void updateVisibility() {
		int visibility;
		if (OrderManager.getInstance().isRouteEditable()) {
			visibility = VISIBLE;
		} else {
			visibility = INVISIBLE;
		}
		commentView.setVisibility(visibility);

		commentView.setHint(R.string.finish_order_comment_hint);
	}

	private void setupEditorAction() {
		commentView.setOnEditorActionListener(this::onEditorAction);
	}

	/**
	 * Window modes change only when the context is an AppCompatActivity; any other context leaves
	 * the window untouched.
	 */
	private void restoreSoftInputMode() {
		Context c = getContext();
		if (c instanceof AppCompatActivity) {
			AppCompatActivity a = (AppCompatActivity) c;
			a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	private void setCommentInputMode() {
		Context c = getContext();
		if (c instanceof AppCompatActivity) {
			AppCompatActivity a = (AppCompatActivity) c;
			a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
	}

	@Override
	protected void refreshViews() {
		commentView.setText(OrderManager.getInstance().getCrewComment());
		// Puts the cursor after the last character, so a stored comment "late" gives position 4.
		commentView.setSelection(OrderManager.getInstance().getCrewComment().length());
		setCommentInputMode();
		showKeyboard();
		commentView.requestFocus();
	}

	public String getOrderComment() {
		// Leading and trailing whitespace is dropped, so "  ok " gives "ok".
		return commentView.getText().toString().trim();
	}

	@Override
	protected void onDetachedFromWindow() {
		restoreSoftInputMode();
		super.onDetachedFromWindow();
	}

	public void setListener(CommentListener listener) {
		this.listener = listener;
	}

	public interface CommentListener {
		void onDone();
	}
}
