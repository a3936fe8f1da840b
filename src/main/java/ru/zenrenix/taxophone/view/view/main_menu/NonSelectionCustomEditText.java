/*
 * An EditText that blocks long-press selection and the selection action menu, can pin the cursor
 * to the end of the text, and reports the back key pressed while the soft keyboard is open. The
 * constructors turn off long-click and selection, install an action-mode callback that refuses to
 * start, then read the selectable flag from layout attributes. onSelectionChanged uses that flag
 * to move the cursor back to the end, and onKeyPreIme passes the current text to the listener
 * registered through setOnEditTextImeBackListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

import ru.zenrenix.taxophone.R;

public class NonSelectionCustomEditText extends AppCompatEditText {
    private ImeBackListener imeBackListener;
    private boolean selectable;

    public NonSelectionCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(false);
        setTextIsSelectable(false);
        setupActionModeCallback();
        readAttributes(context, attrs);
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLongClickable(false);
        setTextIsSelectable(false);
        setupActionModeCallback();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NonSelectionCustomEditText);
        if (typedArray != null) {
            // Index 0 is the first attribute of the styleable; when the layout omits it the
            // default is true, so the cursor is only pinned when the layout sets it false.
            selectable = typedArray.getBoolean(0, true);
            typedArray.recycle();
        }
    }

    private void setupActionModeCallback(){
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.clear();
                return false;
            }

            // Returning false here cancels the action mode, so no copy or paste toolbar appears.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Перехватываем отпускание кнопки "Назад" и передаём текущий текст слушателю
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking ACTION_UP makes the listener fire once per press instead of on both down and
        // up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (imeBackListener != null) {
                // A null text is reported as an empty string.
                imeBackListener.onImeBack(getText() != null ? getText().toString() : "");
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Обработка изменения положения курсора.
     * Если выделение запрещено - проверяем, что курсор всегда в конце строки
     * @param selStart - начальная позиция текущего выделения
     * @param selEnd - конечная позиция текущего выделения
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();

        // Если курсор не в конце строки - вернуть его на последнюю позицию
        if (!selectable && !TextUtils.isEmpty(text) && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length(), text.length());
            return;
        }

        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * Слушатель нажатия кнопки "Назад" при открытой клавиатуре
     */
    public void setOnEditTextImeBackListener(ImeBackListener imeBackListener) {
        this.imeBackListener = imeBackListener;
    }

    public interface ImeBackListener {
        void onImeBack(String msg);
    }
}
