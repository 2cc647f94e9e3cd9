/*
 * Shows the user's referral code, the number of people referred, the referral link and its QR
 * code, and lets the user share the link or list their referrals. When the page is ready, the
 * views and buttons are bound and load() fetches the promotions summary. The summary fills the
 * four views and stores the resolved link, which share() later reads. The referrals button fetches
 * a list separately and replaces the list text each time. Each request's result is handled in a
 * runOnUiThread callback before any view is changed.
 */
package com.renvavik.ui.passenger;

import android.content.Intent;
import android.widget.TextView;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.PromotionsQrBinder;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.ReferralListFormatter;

import java.util.List;

/**
 * Promoções: código e link de indicação (com QR), total de indicados, compartilhar e a lista de
 * indicações. DriverPromotionsActivity only limits the same screen to the DRIVER area.
 */
public class PassengerPromotionsActivity extends PassengerBaseActivity {

    /**
     * Bound in onPageReady and null before it, so only code that runs after that call may touch
     * them.
     */
    private TextView promoCode, promoCount, promoLink, referralsList;
    private PromotionsQrBinder qr;
    /**
     * Stays empty until a summary with a referral_link loads, so share() does nothing before that.
     * A failed reload keeps the last good value.
     */
    private String link = "";

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_promotions;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_promocoes);
    }

    @Override
    protected void onPageReady() {
        promoCode = findViewById(R.id.promoCode);
        promoCount = findViewById(R.id.promoCount);
        promoLink = findViewById(R.id.promoLink);
        referralsList = findViewById(R.id.referralsList);
        qr = new PromotionsQrBinder(this);
        findViewById(R.id.btnShare).setOnClickListener(v -> share());
        findViewById(R.id.btnReferrals).setOnClickListener(v -> loadReferrals());
        // Runs last because its callback writes into the views and the QR binder assigned above.
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().promotionsSummary();
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // An empty referral_link keeps link empty instead of resolving a bare site
                // address.
                String raw = JsonUtil.str(r.json, "referral_link");
                // A relative link is resolved against the site, as the pay links are.
                link = raw.isEmpty() ? "" : api().webUrl(raw);
                promoCode.setText(JsonUtil.str(r.json, "referral_code"));
                // A missing or non-numeric referred_count shows as 0.
                promoCount.setText(String.valueOf(r.json.optInt("referred_count", 0)));
                promoLink.setText(link);
                // The QR code gets the same resolved link that is shown as text, so scanning it
                // and tapping share give the same address.
                qr.setReferralLink(link);
            });
        });
    }

    private void loadReferrals() {
        setLoading(true);
        runApi(() -> {
            // Only page 1 is requested, and each tap replaces the text with that page again.
            MotoraApiClient.ApiResult r = api().promotionsReferralsList(1);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                List<String> lines = ReferralListFormatter.linesFromResponse(r.json);
                // Each formatted line goes on its own row, so ["Ana", "Bruno"] shows as two lines.
                // An empty list shows the promo_referrals_empty text.
                referralsList.setText(lines.isEmpty() ? getString(R.string.promo_referrals_empty)
                        : String.join("\n", lines));
            });
        });
    }

    private void share() {
        if (link.isEmpty()) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.promo_share_text, link));
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }
}
