/*
 * Screen that holds a single referral-code input. After inflation the input is put in its
 * on-screen state and redrawn. The keyboard is toggled each time the screen resumes and is hidden
 * from the input's window when it pauses.
 */
package ru.zenrenix.taxophone.view.crew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;
import ru.zenrenix.taxophone.view.view.main_menu.ReferralEditTextView;
import ru.zenrenix.taxophone.view.view.cancel.MenuPlacement;

public class ReferralCodeCheckingFragment extends ScreenFragment {

    private ReferralEditTextView referralEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_referral_code_checking, container, false);
    }

    @Override
    public void onPause() {
        // referralEditText is set in onViewCreated, which runs before any onPause, so its window
        // token is available here.
        hideKeyboard(referralEditText);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This uses the forced toggle, so a keyboard that is already open when the screen resumes
        // is closed instead.
        toggleKeyboard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        referralEditText = view.findViewById(R.id.referral_code_checking_edit);
        // Puts the input in its on-screen state before refreshViews redraws it.
        referralEditText.setState(MenuPlacement.ON_SCREEN);
        referralEditText.refreshViews();
    }

}
