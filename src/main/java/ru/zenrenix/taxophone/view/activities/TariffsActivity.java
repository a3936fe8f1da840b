/*
 * Shows the tariffs screen. Its top bar carries the tariffs title and a back button that acts like
 * the system back key. The text body is filled with the string OrderRepository returns for the
 * currently selected program.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class TariffsActivity extends RestartingActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, TariffsActivity.class);
        context.startActivity(intent);
    }

    private void onLoadFailed() {
        TopBarView topBarView = findViewById(R.id.tariffs_top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonState(true, false);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        topBarView.setClickListener(v -> onLoggingButtonClick(v));
        topBarView.setTitle(getString(R.string.menu_item_tariffs));
        // Truncation and refresh come after the title is set, so the new title is the one that
        // gets laid out.
        topBarView.applyTitleTruncation();
        topBarView.refreshViews();
    }

    private void onCodeSent() {
        final Company program = VirtualServicesManager.getInstance().getSelectedProgram();
        String orderCrewName = OrderRepository.getInstance().getOrderCrewName(program);
        // An empty or null string leaves the content view showing whatever the layout defines.
        if (!TextUtils.isEmpty(orderCrewName)) {
            TextView content = findViewById(R.id.tariffs_content);
            content.setText(orderCrewName);
        }

    }

    private void onLoggingButtonClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the two helpers, which look up its views by id.
        setContentView(R.layout.activity_tariffs);
        onLoadFailed();
        onCodeSent();
    }

}
