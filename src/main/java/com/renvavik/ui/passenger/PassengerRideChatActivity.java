/*
 * Shows one ride's chat thread, sends new messages and re-polls the thread four seconds after each
 * poll result for as long as the activity lives. A single-thread executor runs every network call
 * in order, and results are applied on the main thread, where the messages list that the adapter
 * reads is kept. The protected methods supply the role-specific parts: access area, title, own
 * sender side and the label for the other party. onDestroy ends polling by clearing pending
 * callbacks and shutting the executor down.
 */
package com.renvavik.ui.passenger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraPassengerInsets;
import com.renvavik.util.RideChatUiHelper;
import com.renvavik.util.RoleGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassengerRideChatActivity extends AppCompatActivity {

    private MotoraApiClient api;
    private int rideId;
    /**
     * Sends and polls share this one thread, so the poll queued by a send runs only after the send
     * has returned.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ChatAdapter adapter;
    /**
     * Used only on the main thread: each poll result clears and refills it, and the adapter reads
     * it.
     */
    private final List<JSONObject> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When access is refused, onCreate returns before any layout, network task or poll is set
        // up.
        if (!RoleGuard.ensureAccess(this, chatArea())) {
            return;
        }
        setContentView(R.layout.activity_driver_ride_chat);
        api = ((MotoraApp) getApplication()).getApiClient();
        // Falls back to 0 when the extra is missing, and that value is passed to the API as it is.
        rideId = getIntent().getIntExtra("ride_id", 0);
        MaterialToolbar toolbar = findViewById(R.id.chatToolbar);
        MotoraPassengerInsets.applyToolbarTopInset(toolbar);
        RideChatUiHelper.bindToolbar(this, toolbar, chatTitle());
        findViewById(R.id.btnChatBack).setOnClickListener(v -> finish());
        RecyclerView list = findViewById(R.id.chatList);
        adapter = new ChatAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        EditText input = findViewById(R.id.chatInput);
        AppCompatButton send = findViewById(R.id.btnSendChat);
        send.setOnClickListener(v -> {
            // Blank input is ignored. The field is cleared before the request runs; a failed send
            // puts the text back and shows the error.
            String body = input.getText() != null ? input.getText().toString().trim() : "";
            if (body.isEmpty()) {
                return;
            }
            input.setText("");
            executor.execute(() -> {
                MotoraApiClient.ApiResult sent = api.rideChatSend(rideId, body);
                if (!sent.ok) runOnUiThread(() -> {
                    input.setText(body);
                    Toast.makeText(this, sent.error != null ? sent.error : getString(R.string.error_generic),
                            Toast.LENGTH_SHORT).show();
                });
                // Runs whether or not the send succeeded, so the thread is refreshed and the poll
                // timer restarts.
                load();
            });
        });
        load();
    }

    /** The area allowed in; the driver's chat overrides these four. */
    protected RoleGuard.Area chatArea() {
        return RoleGuard.Area.PASSENGER;
    }

    protected int chatTitle() {
        return R.string.pax_chat_title;
    }

    protected boolean isOwnSide(String side) {
        return "passageiro".equals(side);
    }

    protected String otherLabel() {
        return "Motorista: ";
    }

    @Override
    protected void onResume() {
        super.onResume();
        RideChatUiHelper.setChatScreenVisible(true);
    }

    @Override
    protected void onPause() {
        RideChatUiHelper.setChatScreenVisible(false);
        super.onPause();
    }

    private void load() {
        // A poll answered after the screen closed still reschedules itself: dropped here.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api.rideChatThread(rideId);
            runOnUiThread(() -> {
                // Keep a single pending poll so sends don't start extra polling loops
                handler.removeCallbacksAndMessages(null);
                // The 4000 ms delay restarts from each result, so consecutive polls are four
                // seconds plus the request time apart.
                handler.postDelayed(this::load, 4000);
                // A failed poll also clears the list, so no messages show until the next
                // successful poll.
                messages.clear();
                if (result.ok) {
                    JSONArray arr = result.json.optJSONArray("messages");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject m = arr.optJSONObject(i);
                            if (m != null) {
                                messages.add(m);
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // What the screen shows while in front is read: the ride screens don't count it again.
                if (result.ok && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    int fromOther = 0;
                    // Counts messages whose side isn't this screen's own, including those with a
                    // missing side: 3 passenger and 2 driver messages store 2 for this ride.
                    for (JSONObject m : messages) if (!isOwnSide(JsonUtil.str(m, "sender_side"))) fromOther++;
                    ((MotoraApp) getApplication()).getSessionStore().setChatRead(rideId, fromOther);
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // After shutdownNow, load ignores further calls, and a request in progress is sent an
        // interrupt.
        executor.shutdownNow();
        super.onDestroy();
    }

    private class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // These padding values are raw pixels, not dp.
            tv.setPadding(16, 8, 16, 8);
            return new Holder(tv);
        }

        @Override
        public void onBindViewHolder(Holder h, int position) {
            JSONObject m = messages.get(position);
            String side = JsonUtil.str(m, "sender_side");
            String body = JsonUtil.str(m, "body");
            // Only this screen's own side ("passageiro" here) is shown as the user's message; any
            // other or missing side is labelled as the other party.
            h.text.setText((isOwnSide(side) ? "Você: " : otherLabel()) + body);
            h.text.setTextColor(getColor(isOwnSide(side) ? R.color.motora_accent : R.color.motora_text));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView text;

            Holder(View v) {
                super(v);
                text = (TextView) v;
            }
        }
    }
}
