/*
 * Serves as the base for admin list pages on a shared list layout with pull-to-refresh. load runs
 * the subclass's loadDataSync on the worker thread, turning any exception into a toast and a null
 * result. Back on the UI thread it stops both spinners, swaps in a new adapter and toggles the
 * empty view. Two static helpers turn JSON rows into display text.
 */
package com.renvavik.ui.admin;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvavik.R;
import com.renvavik.ui.driver.DriverSimpleTextAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdminListActivity extends AdminBaseActivity {
    protected SwipeRefreshLayout swipe;
    protected RecyclerView recycler;
    protected TextView emptyView;
    protected DriverSimpleTextAdapter adapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_list;
    }

    @Override
    protected void onPageReady() {
        swipe = findViewById(R.id.swipeRefresh);
        recycler = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        swipe.setColorSchemeColors(getColor(R.color.motora_accent));
        // The refresh gesture and the first open both go through load.
        swipe.setOnRefreshListener(this::load);
        load();
    }

    protected void load() {
        setLoading(true);
        runApi(() -> {
            List<String> lines = loadData();
            runOnUiThread(() -> {
                setLoading(false);
                swipe.setRefreshing(false);
                // Null means loading failed and a toast was already posted; the previous adapter
                // and its rows stay on screen.
                if (lines == null) {
                    return;
                }
                // The layout manager is set only on the first successful load; later loads just
                // replace the adapter with a fresh one.
                if (adapter == null) {
                    adapter = new DriverSimpleTextAdapter(lines);
                    recycler.setLayoutManager(new LinearLayoutManager(this));
                    recycler.setAdapter(adapter);
                } else {
                    adapter = new DriverSimpleTextAdapter(lines);
                    recycler.setAdapter(adapter);
                }
                // Only an empty list shows the empty view; pages that add header or placeholder
                // lines never reach it.
                emptyView.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
                emptyView.setText(lines.isEmpty() ? getString(R.string.admin_list_empty) : "");
            });
        });
    }

    private List<String> loadData() {
        try {
            return loadDataSync();
        } catch (Exception e) {
            // The toast is posted from the worker thread; a null exception message falls back to
            // the generic error string.
            runOnUiThread(() -> toast(e.getMessage() != null ? e.getMessage() : getString(R.string.error_generic)));
            return null;
        }
    }

    /**
     * Runs on the worker thread and may block. Throwing signals failure, and the exception's
     * message becomes the toast text.
     */
    protected abstract List<String> loadDataSync();

    /**
     * Builds one "key: value" line per key for each object, skipping non-objects. A missing key
     * prints "null". For example, keys {"id","email"} on {"id":5} give "id: 5\nemail: null". A
     * null array gives an empty list.
     */
    protected static List<String> jsonArrayToLines(JSONArray arr, String[] keys) {
        List<String> lines = new ArrayList<>();
        if (arr == null) {
            return lines;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < keys.length; k++) {
                if (k > 0) {
                    sb.append("\n");
                }
                sb.append(keys[k]).append(": ").append(o.optString(keys[k], String.valueOf(o.opt(keys[k]))));
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    /**
     * Reads kv as label and key pairs, with missing keys printed as "-". For example, fmtRow(o,
     * "Nome", "name", "Tel", "phone") on {"name":"Ana"} gives "Nome: Ana\nTel: -". A trailing
     * unpaired element is ignored by the i + 1 < length test.
     */
    protected static String fmtRow(JSONObject o, String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(kv[i]).append(": ").append(o.optString(kv[i + 1], "-"));
        }
        return sb.toString();
    }
}
