/*
 * Lets an admin type a message and ask the server how many passengers it would reach over
 * WhatsApp. onPageReady binds the body field and the status text and wires the preview button.
 * preview trims the body and builds a fixed form around it. It runs the API call through runApi,
 * then posts back with runOnUiThread to clear loading and show either the error or the returned
 * total.
 */
package com.renvavik.ui.admin;

import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.HashMap;
import java.util.Map;

public class AdminMessagingActivity extends AdminBaseActivity {

    private TextInputEditText messageInput;
    private TextView statusView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_admin_messaging;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_messaging);
    }

    @Override
    protected void onPageReady() {
        messageInput = findViewById(R.id.messagingBody);
        statusView = findViewById(R.id.messagingStatus);
        findViewById(R.id.btnMessagingPreview).setOnClickListener(v -> preview());
    }

    private void preview() {
        // A null Editable counts as empty, so an unset field fails the same blank check as
        // whitespace-only text.
        String body = messageInput.getText() != null ? messageInput.getText().toString().trim() : "";
        if (body.isEmpty()) {
            toast("Digite a mensagem.");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        // Audience and channel are fixed, and only the first message part is ever filled.
        fields.put("user_type", "passageiro");
        fields.put("send_channel", "whatsapp");
        fields.put("message_part_1", body);
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().adminMessagingPreview(fields);
            // The views are touched again only inside runOnUiThread, after the API result arrives.
            runOnUiThread(() -> {
                setLoading(false);
                if (!result.ok) {
                    statusView.setText(result.error);
                    return;
                }
                // A response without total shows 0 recipients.
                statusView.setText("Destinatários: " + result.json.optInt("total", 0));
            });
        });
    }
}
