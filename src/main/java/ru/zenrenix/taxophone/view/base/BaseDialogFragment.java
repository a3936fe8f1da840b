package ru.zenrenix.taxophone.view.base;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.BaseDialogActivity;

public class BaseDialogFragment extends DialogFragment {

    // Shows the dialog only when the activity and fragment manager can take it; otherwise hands it to the activity
    public void showSafely(FragmentManager fragmentManager, String tag, BaseDialogActivity activity) {
        if (activity == null) {
            return;
        }

        if (!activity.isActivityResumed() || fragmentManager.isStateSaved() || fragmentManager.isDestroyed()) {
            activity.onRepeatRequested(this);
        } else {
            super.show(fragmentManager, tag);
        }
    }

}
