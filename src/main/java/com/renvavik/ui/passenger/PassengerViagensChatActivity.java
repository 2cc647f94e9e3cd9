/*
 * Shows and sends chat messages for one trip request, whose id comes from the launching intent
 * under EXTRA_REQUEST_ID. load fetches the messages through runApi and renders each one as
 * "sender: message" in a plain text list. sendMessage posts the trimmed input and, on success,
 * clears it and calls load again. Both do nothing while the id is 0 or negative, which is what a
 * missing extra gives.
 */
package com.renvavik.ui.passenger;

import android.os.Bundle;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.driver.DriverSimpleTextAdapter;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassengerViagensChatActivity extends PassengerBaseActivity {
    /**
     * Intent extra key for the request id; when the extra is absent the id reads as 0.
     */
    public static final String EXTRA_REQUEST_ID = "request_id";

    private int requestId;
    private RecyclerView chatList;
    private EditText messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_chat;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.chat);
    }

    @Override
    protected void onPageReady() {
        // The id is read here as well, so it is set before load uses it.
        requestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
        chatList = findViewById(R.id.chatList);
        messageInput = findViewById(R.id.messageInput);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        MaterialButton send = findViewById(R.id.btnSend);
        send.setOnClickListener(v -> sendMessage());
        load();
    }

    private void load() {
        // Without a valid id no call is made and the list stays empty.
        if (requestId <= 0) {
            return;
        }
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().viagensChatList(requestId);
            runOnUiThread(() -> {
                // A failed fetch leaves the current list as it is and shows nothing.
                if (!result.ok) {
                    return;
                }
                JSONArray msgs = result.json.optJSONArray("messages");
                List<String> lines = new ArrayList<>();
                if (msgs != null) {
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject m = msgs.optJSONObject(i);
                        // Null entries in the array are skipped.
                        if (m != null) {
                            // E.g. sender_name "Driver" and message "On my way" give the line
                            // "Driver: On my way".
                            lines.add(JsonUtil.str(m, "sender_name") + ": " + JsonUtil.str(m, "message"));
                        }
                    }
                }
                // A new adapter is set on each load, so the list is rebuilt after a message is sent.
                chatList.setAdapter(new DriverSimpleTextAdapter(lines));
            });
        });
    }

    private void sendMessage() {
        // Whitespace-only input counts as empty, so nothing is sent.
        String msg = messageInput.getText().toString().trim();
        if (msg.isEmpty() || requestId <= 0) {
            return;
        }
        runApi(() -> {
            // A failed send keeps the typed text and shows the error; a sent one clears the input
            // and reloads the list.
            MotoraApiClient.ApiResult result = api().viagensChatSend(requestId, msg);
            runOnUiThread(() -> {
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                messageInput.setText("");
                load();
            });
        });
    }
}
