/*
 * Gathers four integration settings, called one after another on the worker thread, into one list.
 * Each block adds exactly two lines, a header and then either the error text or the raw JSON, so
 * the page always shows eight lines and never throws.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;

public class AdminIntegrationsActivity extends AdminListActivity {
    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_integrations);
    }

    @Override
    protected List<String> loadDataSync() {
        List<String> lines = new ArrayList<>();
        appendBlock(lines, "Evolution", api().adminEvoGet());
        appendBlock(lines, "SMTP", api().adminSmtpGet());
        appendBlock(lines, "WhatsApp canal", api().adminWhatsappChannelGet());
        appendBlock(lines, "Asaas", api().adminAsaasGet());
        return lines;
    }

    /**
     * A failed call contributes its error text, or "Erro", instead of stopping the remaining
     * blocks.
     */
    private static void appendBlock(List<String> lines, String title, MotoraApiClient.ApiResult r) {
        lines.add("=== " + title + " ===");
        if (!r.ok) {
            lines.add(r.error != null ? r.error : "Erro");
            return;
        }
        lines.add(r.json.toString());
    }
}
