/*
 * Shows the training report as raw JSON lines and lets the admin start a training run from a
 * toolbar action. onCreateOptionsMenu inflates the action, and onPageReady routes its clicks to
 * triggerTraining. triggerTraining calls the trigger endpoint through runApi and toasts the
 * outcome. Only on success does it call load to refresh the list, which comes from loadDataSync.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminTrainingActivity extends AdminListActivity {

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_training);
    }

    @Override
    protected void onPageReady() {
        // The base setup runs before the listener is attached. When toolbar is null, no click
        // handling for the action is installed.
        super.onPageReady();
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.action_admin_trigger) {
                    triggerTraining();
                    return true;
                }
                // Returning false leaves other items to the default menu handling.
                return false;
            });
        }
    }

    /**
     * The toolbar is the support action bar, so its items come from the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_admin_training, menu);
        return true;
    }

    private void triggerTraining() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().adminTrainingTrigger();
            runOnUiThread(() -> {
                setLoading(false);
                toast(result.ok ? "Treino disparado." : (result.error != null ? result.error : "Erro"));
                if (result.ok) {
                    // A failed trigger leaves the current list as it was.
                    load();
                }
            });
        });
    }

    @Override
    protected List<String> loadDataSync() {
        MotoraApiClient.ApiResult result = api().adminTrainingReport();
        if (!result.ok) {
            throw new RuntimeException(result.error != null ? result.error : "Erro");
        }
        List<String> lines = new ArrayList<>();
        JSONArray rows = result.json.optJSONArray("rows");
        if (rows == null || rows.length() == 0) {
            lines.add(getString(R.string.admin_list_empty));
            return lines;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o != null) {
                // Each row is shown as its whole compact JSON text, with no field selection.
                lines.add(o.toString());
            }
        }
        return lines;
    }
}
