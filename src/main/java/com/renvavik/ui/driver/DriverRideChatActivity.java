package com.renvavik.ui.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

import org.json.JSONObject;

/** Chat da corrida do lado do motorista (twin of PassengerRideChatActivity); extra "ride_id". */
public class DriverRideChatActivity extends AppCompatActivity {

    private MotoraApiClient api;
    private int rideId;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<JSONObject> messages = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!RoleGuard.ensureAccess(this, RoleGuard.Area.DRIVER)) {
            return;
        }
        setContentView(R.layout.activity_driver_ride_chat);
        api = ((MotoraApp) getApplication()).getApiClient();
        rideId = getIntent().getIntExtra("ride_id", 0);
        MaterialToolbar toolbar = findViewById(R.id.chatToolbar);
        MotoraPassengerInsets.applyToolbarTopInset(toolbar);
        RideChatUiHelper.bindToolbar(this, toolbar, R.string.driver_chat_title);
        findViewById(R.id.btnChatBack).setOnClickListener(v -> finish());
        RecyclerView list = findViewById(R.id.chatList);
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView tv = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                tv.setPadding(16, 8, 16, 8);
                return new RecyclerView.ViewHolder(tv) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
                JSONObject m = messages.get(position);
                // Only the passenger's messages carry "passageiro"; any other side is the driver's own.
                boolean mine = !"passageiro".equals(JsonUtil.str(m, "sender_side"));
                TextView tv = (TextView) h.itemView;
                tv.setText((mine ? "Você: " : "Passageiro: ") + JsonUtil.str(m, "body"));
                tv.setTextColor(getColor(mine ? R.color.motora_accent : R.color.motora_text));
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        };
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        EditText input = findViewById(R.id.chatInput);
        findViewById(R.id.btnSendChat).setOnClickListener(v -> {
            String body = input.getText() != null ? input.getText().toString().trim() : "";
            if (body.isEmpty()) {
                return;
            }
            input.setText("");
            executor.execute(() -> {
                api.rideChatSend(rideId, body);
                load();
            });
        });
        load();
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

    /** Reloads the whole thread every 4 s, like the passenger's chat. */
    private void load() {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api.rideChatThread(rideId);
            runOnUiThread(() -> {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(this::load, 4000);
                messages.clear();
                if (result.ok) {
                    messages.addAll(JsonUtil.asList(result.json.optJSONArray("messages")));
                }
                adapter.notifyDataSetChanged();
            });
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }
}
