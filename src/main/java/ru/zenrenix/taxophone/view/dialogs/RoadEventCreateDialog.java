/*
 * Lets the user create a road event by picking a type from a horizontal list, typing an optional
 * comment and pressing OK to send it. The draft lives in the RoadEventManager singleton as a
 * NewRoadEvent. Type selection, the comment watcher and saveLocation each fetch it, create it if
 * absent, update it and store it back. setLocation must be called before OK. Validation then
 * checks the location and type, copies the location into the draft, and starts
 * sendPendingRoadEvent on an IO thread, with results handled on the main thread. Dismissal
 * disposes the request, notifies the listener and clears the draft.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.provider.roadevents.model.NewRoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventType;
import ru.zenrenix.taxophone.view.adapters.RoadEventsAdapter;
import ru.zenrenix.taxophone.view.base.BaseDialogFragment;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class RoadEventCreateDialog extends BaseDialogFragment {
    private ImageView closeButton;
    private RecyclerView recycler;
    private EditText commentField;
    private Button okButton;
    private RoadEventsAdapter adapter;
    private GeoPoint location;

    /**
     * Holds the in-flight send so onDismiss can dispose it. Only the latest subscription is kept:
     * a second OK press before the first finishes overwrites the reference.
     */
    private Disposable disposable;

    private RoadEventCreateListener listener;

    public interface RoadEventCreateListener {
        void onDismissed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View content = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_road_create_event_view, container, true);

        // getDialog() is already non-null, because DialogFragment creates the dialog before asking
        // for the view. The no-title request must come before the fragment sets this view as the
        // dialog content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initViews(content);
        return content;
    }

    /**
     * Order matters: views are found before any setup touches them, and the adapter is built
     * before setupRecycler attaches it.
     */
    private void initViews(View content) {
        ((TextView) content.findViewById(R.id.event_dialog_header))
                .setText(R.string.road_event_creation_dialog_title);
        closeButton = content.findViewById(R.id.close_dialog);
        recycler = content.findViewById(R.id.recycler);
        commentField = content.findViewById(R.id.comment);
        okButton = content.findViewById(R.id.ok_button);
        bindCloseButton();
        setupAdapter();
        setupRecycler();
        setupOkButton();
        setupCommentWatcher();
    }

    private void bindCloseButton() {
        closeButton.setOnClickListener(RoadEventCreateDialog.this::onCloseClick);
    }

    private void setupAdapter() {
        adapter = new RoadEventsAdapter();
        // Selection positions are later looked up in a freshly fetched getRoadEventTypes() list.
        // They line up with the adapter only while both come back in the same order.
        adapter.setEvents(RoadEventManager.getInstance().getRoadEventTypes());
        adapter.notifyDataSetChanged();
        adapter.setOnItemSelectedListener(position -> onRoadEventTypeSelected(position));
    }

    private void setupOkButton() {
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(RoadEventCreateDialog.this::onOkClick);
    }

    private void setupCommentWatcher() {
        commentField.setHint(R.string.finish_order_comment_hint);
        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke stores the trimmed text in the shared draft, so typing "
                // pothole " stores "pothole". A field of only spaces stores an empty string, not
                // null.
                NewRoadEvent newRoadEvent = RoadEventManager.getInstance().getNewRoadEvent();
                if (newRoadEvent == null) {
                    newRoadEvent = new NewRoadEvent();
                }
                newRoadEvent.setComment(charSequence.toString().trim());
                RoadEventManager.getInstance().setNewRoadEvent(newRoadEvent);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void setupRecycler() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
    }

    /**
     * Nothing is sent unless both the location and the type pass validation. Each failure shows
     * its own toast and stops.
     */
    private void onOkClick(View v) {
        if (validateInput()) {
            saveLocation();
            subscribeCreateEvent();
        }
    }

    /**
     * The location stays on the fragment until OK and is copied into the draft only here, just
     * before sending.
     */
    private void saveLocation() {
        NewRoadEvent newRoadEvent = RoadEventManager.getInstance().getNewRoadEvent();
        if (newRoadEvent == null) {
            newRoadEvent = new NewRoadEvent();
        }
        newRoadEvent.setLocation(location);
        RoadEventManager.getInstance().setNewRoadEvent(newRoadEvent);
    }

    /**
     * The send runs on Schedulers.io(). Its result or error is delivered on the main thread, so
     * the handlers can touch views and show toasts.
     */
    private void subscribeCreateEvent() {
        disposable = RoadEventManager.getInstance().sendPendingRoadEvent()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleCreateResult(result), error -> handleCreateError(error));
    }

    /**
     * The location is checked first, so with neither location nor type set only the location toast
     * appears. The type check reads the draft, which exists only after a type was picked or a
     * comment was typed.
     */
    private boolean validateInput() {
        if (location == null || !location.isValid()) {
            showToast(R.string.road_event_creation_error_coords_not_selected);
            return false;
        }
        NewRoadEvent newRoadEvent = RoadEventManager.getInstance().getNewRoadEvent();
        if (newRoadEvent == null || !newRoadEvent.hasType()) {
            showToast(R.string.road_event_creation_error_type_not_selected);
            return false;
        }

        return true;
    }

    /**
     * An error shows the same toast as a false result and is also logged. The dialog stays open
     * for another try.
     */
    private void handleCreateError(Throwable throwable) throws Exception {
        showToast(R.string.dialog_about_unable_to_cancel_order_title);
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * On true the keyboard is hidden before dismissing, so it does not stay up over the screen
     * below. On false the dialog stays open with a toast.
     */
    private void handleCreateResult(Boolean result) throws Exception {
        if (result) {
            hideKeyboard(commentField);
            getDialog().dismiss();
        } else {
            showToast(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    private void hideKeyboard(View view) {
        if (getContext() != null) {
            InputMethodManager imm =
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showToast(@StringRes int resId) {
        Toast.makeText(getContext(), resId,
                Toast.LENGTH_SHORT).show();
    }

    private void onCloseClick(View view) {
        getDialog().dismiss();
    }

    /**
     * Ignores out-of-range positions and null entries. Otherwise it stores the chosen type id in
     * the draft, creating the draft if needed, and refreshes every adapter item.
     */
    private void onRoadEventTypeSelected(int position) {
        List<RoadEventType> events = RoadEventManager.getInstance().getRoadEventTypes();
        if (events == null || events.isEmpty() || position < 0 || position >= events.size()) {
            return;
        }
        NewRoadEvent newRoadEvent = RoadEventManager.getInstance().getNewRoadEvent();
        RoadEventType selectedEvent = events.get(position);
        if (selectedEvent != null) {
            if (newRoadEvent == null) {
                newRoadEvent = new NewRoadEvent();
            }
            newRoadEvent.setTypeId(events.get(position).getId());
            RoadEventManager.getInstance().setNewRoadEvent(newRoadEvent);
            adapter.notifyDataSetChanged();
        }
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    /**
     * Disposing first stops a late result from reaching handleCreateResult after the dialog is
     * gone. The draft is then set to null so the next dialog starts empty, whether this one was
     * sent, closed or abandoned.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (listener != null) {
            listener.onDismissed();
        }
        RoadEventManager.getInstance().setNewRoadEvent(null);
        super.onDismiss(dialog);
    }

    public void setListener(RoadEventCreateListener listener) {
        this.listener = listener;
    }

    /**
     * Stretches the window to full width with wrap-content height each time the fragment resumes.
     */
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
