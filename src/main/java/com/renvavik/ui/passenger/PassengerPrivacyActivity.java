/*
 * Shows the privacy legal text: the base activity supplies the layout and page title, and
 * onPageReady fetches the text through the API client and writes it into the content view.
 */
package com.renvavik.ui.passenger;

import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.LegalTextFormatter;

public class PassengerPrivacyActivity extends PassengerBaseActivity {

    @Override
    @LayoutRes
    protected int getLayoutRes() {
        return R.layout.activity_passenger_web_content;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_privacidade);
    }

    @Override
    protected void onPageReady() {
        TextView content = findViewById(R.id.contentText);
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().legalText("privacy");
            // Results are applied on the UI thread since views may only be touched there; failures
            // show the error text or a generic message.
            runOnUiThread(() -> {
                setLoading(false);
                if (!result.ok) {
                    content.setText(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                content.setText(LegalTextFormatter.forDisplay(result.json.optString("text", "")));
            });
        });
    }
}
