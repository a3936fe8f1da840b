/*
 * Shows a text screen with a top bar carrying a back arrow and title, and a TextView whose content
 * is the string from OrderRepository.getActiveOrderId rendered as HTML. onCreate must set the
 * layout before calling onLoadFailed and onCodeSent, since both look up views in it.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PrivacyPolicyActivity extends RestartingActivity {

    public static void start(Context context){
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
    }

    private void onLoggingButtonClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_privacy_policy);
        onLoadFailed();
        onCodeSent();
    }

    private void onLoadFailed() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonState(true, false);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        topBarView.setClickListener(this::onLoggingButtonClick);
        topBarView.setTitle(getString(R.string.activity_privacy_policy_title));
        // Title truncation and refreshViews run last, so they act on the title and the state set
        // above.
        topBarView.applyTitleTruncation();
        topBarView.refreshViews();
    }

    private void onCodeSent() {
        String landPageUrl = OrderRepository.getInstance().getActiveOrderId();
        TextView textView = findViewById(R.id.privacy_content);
        // The string is parsed as HTML, and LinkMovementMethod makes any anchor tags in it
        // tappable.
        textView.setText(Html.fromHtml(landPageUrl));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
