/*
 * Shows one road event, supplied through setRoadEvent before the view is created: its type name
 * and icon, its finish time and its comment, plus a close button. Each bind step is skipped when
 * the event or the part it needs is missing, so the layout defaults remain. The window is widened
 * to full width on resume.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;

public class RoadEventViewDialog extends BaseDialogFragment {
    private ImageView closeButton;
    private ImageView eventIcon;
    private TextView title;
    private TextView time;
    private TextView comment;

    private RoadEvent roadEvent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View content = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_road_eventview, container, true);

        // Requested before the fragment installs this view as the dialog content, because the
        // feature cannot be added after that.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // findViews must run first, since every bind step writes to the fields it fills.
        findViews(content);
        bindClicks();
        bindTitle();
        bindIcon();
        bindTime();
        bindComment();

        return content;
    }

    private void findViews(View view) {
        closeButton = view.findViewById(R.id.close_dialog);
        eventIcon = view.findViewById(R.id.event_icon);
        title = view.findViewById(R.id.event_title);
        time = view.findViewById(R.id.event_time);
        comment = view.findViewById(R.id.event_comment);
    }

    private void bindClicks() {
        closeButton.setOnClickListener(RoadEventViewDialog.this::onCloseClick);
    }

    private void bindTitle() {
        if (roadEvent != null && roadEvent.getType() != null) {
            title.setText(roadEvent.getType().getName());
        }
    }

    private void bindIcon() {
        if (roadEvent != null && roadEvent.getType() != null) {
            eventIcon.setImageResource(roadEvent.getType().getIconResId());
        }
    }

    /**
     * Formats the finish time in the app's current locale as two parts. HH:mm gives a 24-hour time
     * such as "09:05", and dd.MM.yyyy gives a zero-padded day, month and four-digit year. The
     * format string receives the time first and the date second. Both formatters use the device's
     * default time zone.
     */
    private void bindTime() {
        if (roadEvent != null && roadEvent.getFinishTime() != null && getContext() != null) {
            Date expires = roadEvent.getFinishTime();
            String finishTimeFormat = getContext().getString(R.string.road_event_finish_time);

            Locale locale = LocaleManager.getInstance().getCurrentLocale();

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

            String displayDate = dateFormat.format(expires);
            String displayTime = timeFormat.format(expires);

            String text = String.format(finishTimeFormat, displayTime, displayDate);
            time.setText(text);
        }
    }

    /**
     * A null or empty comment leaves the text view as the layout defines it.
     */
    private void bindComment() {
        if (roadEvent != null && !TextUtils.isEmpty(roadEvent.getComment())) {
            comment.setText(roadEvent.getComment());
        }
    }

    private void onCloseClick(View view) {
        getDialog().dismiss();
    }

    /**
     * Must be called before the view is created; the bind steps read this field only once, in
     * onCreateView.
     */
    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }
}
