/*
 * Drives a QR panel inside an activity: four mode buttons choose which link is encoded. The image,
 * caption, button styles and action buttons are redrawn from the current mode and referral link
 * every time either one changes. The referral link starts empty and is set later through
 * setReferralLink, so the first render in the constructor shows referral mode with no QR until a
 * link arrives. In referral mode the panel shows buttons for the referral page and the app
 * download; in the other modes a single button opens the encoded link. All views are looked up
 * once in the constructor, so the activity's layout must already be set.
 */
package com.renvavik.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.renvavik.R;
import com.renvavik.util.QrCodeUtil;

/** QR Ref / site + atalhos Facebook e Instagram. */
public final class PromotionsQrBinder {

    public static final String FACEBOOK_URL = "https://www.facebook.com/exampleapp";
    public static final String INSTAGRAM_URL = "https://www.instagram.com/exampleapp";

    /**
     * The side length passed to the encoder for every QR drawn.
     */
    private static final int QR_PX = 512;

    /**
     * REF encodes the referral link supplied at run time; the other three encode fixed links.
     */
    public enum QrMode {
        REF,
        INDEX,
        FACEBOOK,
        INSTAGRAM
    }

    private final AppCompatActivity activity;
    private final MaterialButton btnRef;
    private final MaterialButton btnIndex;
    private final MaterialButton btnFacebook;
    private final MaterialButton btnInstagram;
    private final TextView modeLabel;
    private final ImageView qrImage;
    private final MaterialButton btnOpenLink;
    private final LinearLayout paxActions;
    private final MaterialButton btnPaxPage;
    private final MaterialButton btnPaxDownload;

    /**
     * The panel opens on REF, whatever the referral link is.
     */
    private QrMode qrMode = QrMode.REF;
    private String referralLink = "";

    public PromotionsQrBinder(AppCompatActivity activity) {
        this.activity = activity;
        btnRef = activity.findViewById(R.id.promoQrModeRef);
        btnIndex = activity.findViewById(R.id.promoQrModeIndex);
        btnFacebook = activity.findViewById(R.id.promoQrModeFacebook);
        btnInstagram = activity.findViewById(R.id.promoQrModeInstagram);
        modeLabel = activity.findViewById(R.id.promoQrModeLabel);
        qrImage = activity.findViewById(R.id.promoQrImage);
        btnOpenLink = activity.findViewById(R.id.promoQrOpenLink);
        paxActions = activity.findViewById(R.id.promoQrPaxActions);
        btnPaxPage = activity.findViewById(R.id.promoQrPaxPage);
        btnPaxDownload = activity.findViewById(R.id.promoQrPaxDownload);

        btnRef.setOnClickListener(v -> setMode(QrMode.REF));
        btnIndex.setOnClickListener(v -> setMode(QrMode.INDEX));
        btnFacebook.setOnClickListener(v -> setMode(QrMode.FACEBOOK));
        btnInstagram.setOnClickListener(v -> setMode(QrMode.INSTAGRAM));
        // The open-link button reads the mode when it is clicked, so it follows the latest
        // selection.
        btnOpenLink.setOnClickListener(v -> openUrl(getQrUrl(qrMode)));
        // With an empty referral link a tap does nothing, and renderActiveQr disables the button
        // in that case as well.
        btnPaxPage.setOnClickListener(v -> openUrl(referralLink));
        btnPaxDownload.setOnClickListener(v ->
                openUrl("https://play.google.com/store/apps/details?id=com.example.app"));

        renderActiveQr();
    }

    public void setReferralLink(String link) {
        // Null and blank input both become empty, which puts REF mode into its unavailable state.
        referralLink = link != null ? link.trim() : "";
        renderActiveQr();
    }

    private void setMode(QrMode mode) {
        qrMode = mode;
        renderActiveQr();
    }

    /**
     * Each render restyles the mode buttons and label first, then the image, then the action row.
     * An empty URL clears the image and sets the unavailable description; a QR shown is described
     * by the mode's label. If encode returns null, the image is cleared but the description is left
     * as it was.
     */
    private void renderActiveQr() {
        updateModeButtons();
        String url = getQrUrl(qrMode);
        if (TextUtils.isEmpty(url)) {
            qrImage.setImageDrawable(null);
            qrImage.setContentDescription(activity.getString(R.string.promo_qr_unavailable));
        } else {
            Bitmap bmp = QrCodeUtil.encode(url, QR_PX);
            if (bmp != null) {
                qrImage.setImageBitmap(bmp);
                qrImage.setContentDescription(activity.getString(labelFor(qrMode)));
            } else {
                qrImage.setImageDrawable(null);
            }
        }

        // Only REF shows the two-button row; the other modes replace it with the single open-link
        // button, labelled for that mode.
        boolean isRef = qrMode == QrMode.REF;
        paxActions.setVisibility(isRef ? View.VISIBLE : View.GONE);
        btnOpenLink.setVisibility(isRef ? View.GONE : View.VISIBLE);
        if (!isRef) {
            btnOpenLink.setText(openLabelFor(qrMode));
        }
        // Updated in every mode, so the button is already in the right state when the user
        // switches back to REF.
        btnPaxPage.setEnabled(!TextUtils.isEmpty(referralLink));
    }

    private void updateModeButtons() {
        styleModeButton(btnRef, qrMode == QrMode.REF);
        styleModeButton(btnIndex, qrMode == QrMode.INDEX);
        styleModeButton(btnFacebook, qrMode == QrMode.FACEBOOK);
        styleModeButton(btnInstagram, qrMode == QrMode.INSTAGRAM);
        modeLabel.setText(labelFor(qrMode));
    }

    /**
     * An active button is filled with the dark accent and drawn with no outline; an inactive one
     * uses the surface colour with a 1-pixel outline.
     */
    private void styleModeButton(MaterialButton btn, boolean active) {
        btn.setBackgroundTintList(ColorStateList.valueOf(activity.getColor(
                active ? R.color.motora_accent_dark : R.color.motora_surface)));
        btn.setStrokeColorResource(active ? R.color.motora_accent : R.color.motora_line);
        btn.setStrokeWidth(active ? 0 : 1);
    }

    private String getQrUrl(QrMode mode) {
        // All four constants have a case, so only a newly added constant would reach the default,
        // and it would then render as unavailable.
        switch (mode) {
            case REF:
                return referralLink;
            case INDEX:
                return siteIndexUrl();
            case FACEBOOK:
                return FACEBOOK_URL;
            case INSTAGRAM:
                return INSTAGRAM_URL;
            default:
                return "";
        }
    }

    /**
     * Static, so it can be read without a binder instance.
     */
    public static String siteIndexUrl() {
        return "https://app.example/public/index.php";
    }

    private int labelFor(QrMode mode) {
        switch (mode) {
            case INDEX:
                return R.string.promo_qr_label_index;
            case FACEBOOK:
                return R.string.promo_qr_label_facebook;
            case INSTAGRAM:
                return R.string.promo_qr_label_instagram;
            // REF falls into the default branch, so it gets the referral label.
            default:
                return R.string.promo_qr_label_ref;
        }
    }

    private int openLabelFor(QrMode mode) {
        switch (mode) {
            case INDEX:
                return R.string.promo_qr_open_index;
            case FACEBOOK:
                return R.string.promo_qr_open_facebook;
            case INSTAGRAM:
                return R.string.promo_qr_open_instagram;
            default:
                return R.string.promo_qr_open_link;
        }
    }

    /**
     * Empty links are ignored; any other link is handed, as a parsed URI, to whichever app handles
     * a view intent for it.
     */
    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
