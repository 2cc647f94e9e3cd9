/*
 * Shows a driver's subscription status, wallet ledger and open debts. load fetches three API
 * results one after another on the background executor, then binds all three together on the UI
 * thread. Each binder handles its own failure, so one failed call does not blank the other
 * sections. Debt cards offer proof viewing, ride chat, mark-paid and reactivate actions. Mark-paid
 * and reactivate ask for confirmation first, and on success they call load again to refresh every
 * section.
 */
package com.renvavik.ui.driver;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraUi;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverFinancialActivity extends DriverBaseActivity {

    private TextView subscriptionStatus;
    private TextView timeBankInfo;
    private TextView walletBalance;
    private LinearLayout debtsContainer;
    private LinearLayout ledgerContainer;
    private MaterialButton btnPaySubscription;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_driver_financial;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_financeiro);
    }

    @Override
    protected void onPageReady() {
        subscriptionStatus = findViewById(R.id.subscriptionStatus);
        timeBankInfo = findViewById(R.id.timeBankInfo);
        walletBalance = findViewById(R.id.walletBalance);
        debtsContainer = findViewById(R.id.debtsContainer);
        ledgerContainer = findViewById(R.id.ledgerContainer);
        btnPaySubscription = findViewById(R.id.btnPaySubscription);
        load();
    }

    private void load() {
        // A mark-paid or reactivate answer arriving after onDestroy reloads nothing: the executor
        // is shut down then.
        if (isDestroyed()) return;
        setLoading(true);
        runApi(() -> {
            // These calls run one after another on one thread, so the spinner stays up for the sum
            // of all three requests.
            MotoraApiClient.ApiResult sub = api().driverSubscriptionFinanceStatus();
            MotoraApiClient.ApiResult wallet = api().driverWalletStatus();
            MotoraApiClient.ApiResult debts = api().driverDebtsList();
            runOnUiThread(() -> {
                setLoading(false);
                bindSubscription(sub);
                bindWallet(wallet);
                bindDebts(debts);
            });
        });
    }

    private void bindSubscription(MotoraApiClient.ApiResult r) {
        // On failure, only the status text changes; the time bank and pay button keep whatever
        // state they had before.
        if (!r.ok) {
            subscriptionStatus.setText(r.error != null ? r.error : getString(R.string.error_generic));
            return;
        }
        // Missing fields count as inactive with a plan amount of 0.
        boolean active = r.json.optBoolean("has_active_subscription", false);
        double plan = r.json.optDouble("subscription_gross_amount", 0);
        subscriptionStatus.setText(active
                ? getString(R.string.driver_finance_sub_active, JsonUtil.money(plan))
                : getString(R.string.driver_finance_sub_inactive, JsonUtil.money(plan)));
        JSONObject tb = r.json.optJSONObject("time_bank");
        if (tb != null) {
            timeBankInfo.setVisibility(View.VISIBLE);
            // The hours are shown with one decimal in the device locale, so 3.14 is shown as "3.1"
            // (or "3,1" in comma locales).
            timeBankInfo.setText(getString(R.string.driver_finance_time_bank,
                    String.format(Locale.getDefault(), "%.1f", tb.optDouble("hours_remaining", 0))));
        } else {
            timeBankInfo.setVisibility(View.GONE);
        }
        // The pending invoice URL wins; pay_page_url is used only when it is absent or empty.
        String payUrl = JsonUtil.str(r.json, "pending_invoice_url");
        if (payUrl.isEmpty()) {
            payUrl = JsonUtil.str(r.json, "pay_page_url");
        }
        // The pay button appears only for an inactive subscription that has a URL; an active one
        // hides it even if a URL exists.
        if (!active && !payUrl.isEmpty()) {
            btnPaySubscription.setVisibility(View.VISIBLE);
            final String finalPayUrl = payUrl;
            btnPaySubscription.setOnClickListener(v -> {
                // Any value starting with "http" (https included) is opened as is; anything else,
                // such as a relative path, is resolved through webUrl.
                String url = finalPayUrl.startsWith("http") ? finalPayUrl : api().webUrl(finalPayUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            });
        } else {
            btnPaySubscription.setVisibility(View.GONE);
        }
    }

    private void bindWallet(MotoraApiClient.ApiResult r) {
        if (!r.ok) {
            walletBalance.setText(getString(R.string.driver_finance_wallet_error));
            ledgerContainer.removeAllViews();
            return;
        }
        walletBalance.setText(getString(R.string.driver_finance_wallet,
                JsonUtil.money(r.json.optDouble("balance", 0))));
        // The ledger is cleared before it is refilled, so reloading after mark-paid or reactivate
        // does not duplicate rows.
        ledgerContainer.removeAllViews();
        JSONArray ledger = r.json.optJSONArray("ledger");
        if (ledger == null || ledger.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.driver_finance_ledger_empty);
            empty.setTextColor(getColor(R.color.motora_text_muted));
            ledgerContainer.addView(empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject e = ledger.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a placeholder.
            if (e == null) {
                continue;
            }
            TextView row = (TextView) inflater.inflate(R.layout.item_simple_text, ledgerContainer, false);
            // Each row has two lines: the description, then "amount · created_at".
            row.setText(JsonUtil.str(e, "description") + "\n"
                    + JsonUtil.money(e.optDouble("amount", 0)) + " · "
                    + JsonUtil.str(e, "created_at"));
            ledgerContainer.addView(row);
        }
    }

    private void bindDebts(MotoraApiClient.ApiResult r) {
        // The list is cleared first, so old cards disappear even when the reload fails and only
        // the error text remains.
        debtsContainer.removeAllViews();
        if (!r.ok) {
            TextView err = new TextView(this);
            err.setText(r.error != null ? r.error : getString(R.string.error_generic));
            debtsContainer.addView(err);
            return;
        }
        JSONArray debts = r.json.optJSONArray("debts");
        if (debts == null || debts.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.driver_finance_no_debts);
            empty.setTextColor(getColor(R.color.motora_text_muted));
            debtsContainer.addView(empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < debts.length(); i++) {
            JSONObject d = debts.optJSONObject(i);
            if (d == null) {
                continue;
            }
            View card = inflater.inflate(R.layout.item_driver_debt, debtsContainer, false);
            bindDebtCard(card, d);
            debtsContainer.addView(card);
        }
    }

    private void bindDebtCard(View card, JSONObject d) {
        int debtId = d.optInt("id", 0);
        int rideId = d.optInt("ride_id", 0);
        int passengerId = d.optInt("passenger_id", 0);
        // An explicit has_proof flag wins; if it is absent, proof is assumed when proof_path is
        // non-empty.
        boolean hasProof = d.optBoolean("has_proof", !JsonUtil.str(d, "proof_path").isEmpty());
        // Any debt_type other than "waiting_fee", including an empty one, is labelled as a
        // cancellation.
        String type = getString("waiting_fee".equals(JsonUtil.str(d, "debt_type"))
                ? R.string.finance_waiting : R.string.finance_cancel);
        String statusLabel = JsonUtil.str(d, "status_label");
        // A server-provided status_label is used as is; otherwise status "reported" (any case)
        // shows proof-sent and anything else shows pending.
        if (statusLabel.isEmpty()) {
            statusLabel = getString("reported".equalsIgnoreCase(JsonUtil.str(d, "status"))
                    ? R.string.finance_proof_sent : R.string.finance_status_pending);
        }
        TextView title = card.findViewById(R.id.debtTitle);
        TextView meta = card.findViewById(R.id.debtMeta);
        TextView note = card.findViewById(R.id.debtNote);
        MaterialButton proofBtn = card.findViewById(R.id.debtProofBtn);
        MaterialButton chatBtn = card.findViewById(R.id.debtChatBtn);
        MaterialButton paidBtn = card.findViewById(R.id.debtPaidBtn);
        MaterialButton reactivateBtn = card.findViewById(R.id.debtReactivateBtn);

        title.setText("Corrida #" + rideId + " · " + type + " · "
                + JsonUtil.money(d.optDouble("amount", 0)));
        meta.setText(statusLabel + "\n"
                + getString(R.string.driver_finance_pax_label, JsonUtil.str(d, "passenger_name")));

        // The note has a set order: the reported note first, otherwise a no-proof warning, and
        // hidden only when there is proof and no note.
        String reported = JsonUtil.str(d, "reported_note");
        if (!reported.isEmpty()) {
            note.setVisibility(View.VISIBLE);
            note.setText("Obs: " + reported);
        } else if (!hasProof) {
            note.setVisibility(View.VISIBLE);
            note.setText(R.string.driver_finance_no_proof);
        } else {
            note.setVisibility(View.GONE);
        }

        proofBtn.setVisibility(hasProof ? View.VISIBLE : View.GONE);
        proofBtn.setOnClickListener(v -> openProof(d));

        // When can_chat is absent, chat is shown for a positive ride id. The click guard below
        // still blocks a ride id of 0 even if the server sends can_chat true.
        boolean canChat = d.optBoolean("can_chat", rideId > 0);
        chatBtn.setVisibility(canChat ? View.VISIBLE : View.GONE);
        chatBtn.setOnClickListener(v -> {
            if (rideId <= 0) {
                return;
            }
            startActivity(new Intent(this, DriverRideChatActivity.class)
                    .putExtra("ride_id", rideId));
        });

        // The paid and reactivate buttons are never hidden here; each one asks for confirmation
        // before calling the API.
        paidBtn.setOnClickListener(v -> MotoraUi.alert(this)
                .setMessage(R.string.driver_finance_mark_paid_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> markPaid(debtId))
                .show());

        reactivateBtn.setOnClickListener(v -> MotoraUi.alert(this)
                .setMessage(R.string.driver_finance_reactivate_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> reactivate(passengerId, rideId))
                .show());
    }

    private void openProof(JSONObject d) {
        // proof_url is preferred; proof_path is turned into a full URL only as a fallback.
        String url = JsonUtil.str(d, "proof_url");
        if (url.isEmpty()) {
            String path = JsonUtil.str(d, "proof_path");
            if (!path.isEmpty()) {
                url = api().webUrl(path);
            }
        }
        if (url.isEmpty()) {
            toast(getString(R.string.driver_finance_no_proof));
            return;
        }
        // startActivity can throw, for example when no app handles the URL, and that is reported
        // as a generic error toast.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast(getString(R.string.error_generic));
        }
    }

    private void markPaid(int debtId) {
        // A debt without an id (optInt gives 0) does nothing: no dialog result, request or toast.
        if (debtId <= 0) {
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().driverDebtMarkPaidUnlock(debtId);
            runOnUiThread(() -> {
                setLoading(false);
                if (r.ok) {
                    toast(getString(R.string.driver_finance_paid_ok));
                    // Reloading refreshes the subscription, wallet and debts together, because the
                    // payment may change all three.
                    load();
                } else {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void reactivate(int passengerId, int rideId) {
        // Only the passenger id is checked; the ride id is sent as is, even if it is 0.
        if (passengerId <= 0) {
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().driverPassengerDebtsSettle(passengerId, rideId);
            runOnUiThread(() -> {
                setLoading(false);
                if (r.ok) {
                    toast(getString(R.string.driver_finance_reactivated));
                    load();
                } else {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                }
            });
        });
    }
}
