/*
 * Shows driver offers as cards in a RecyclerView and builds an expanded route view for a single
 * offer. setItems replaces the adapter's own list and redraws every card. onBindViewHolder fills
 * each recycled Holder from DriverOffer's fields and builder methods, setting every optional view
 * to visible or gone so nothing carries over from an earlier card. The optional ListGate is read
 * at bind time, so a change shows only after the next rebind; the optional Listener is read when a
 * card is tapped. bindRouteContainer is a static helper that fills any LinearLayout with labelled
 * route points.
 */
package com.renvavik.ui.driver;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.ProfileAvatarHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DriverOfferAdapter extends RecyclerView.Adapter<DriverOfferAdapter.Holder> {

    public interface Listener {
        void onOfferClick(DriverOffer offer);
    }

    /**
     * Returns milliseconds until an offer can be opened; zero or less means no lock text is shown.
     */
    public interface ListGate {
        long msUntilOpen(DriverOffer offer);
    }

    /**
     * The adapter's own list; setItems copies into it and getItems copies out of it, so outside
     * lists never share it.
     */
    private final List<DriverOffer> items = new ArrayList<>();
    private Listener listener;
    private ListGate listGate;

    void setListener(Listener listener) {
        this.listener = listener;
    }

    List<DriverOffer> getItems() {
        return new ArrayList<>(items);
    }

    void setListGate(ListGate listGate) {
        this.listGate = listGate;
    }

    /**
     * A null list clears all cards; notifyDataSetChanged rebinds every visible card, even
     * unchanged ones.
     */
    void setItems(List<DriverOffer> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_driver_offer_card, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        DriverOffer o = items.get(position);
        Context ctx = h.itemView.getContext();

        // The avatar is bound with the passenger name even for deliveries, where the name text is
        // replaced further down.
        ProfileAvatarHelper.bind(h.paxPhoto, h.initials, o.passengerPhotoPath, o.passengerName, true);
        h.paxName.setText(o.passengerName);
        if (o.passengerTotalRides > 0) {
            h.paxRating.setText(String.format(Locale.getDefault(), "★ (%d)", o.passengerTotalRides));
            h.paxRating.setVisibility(View.VISIBLE);
        } else {
            h.paxRating.setVisibility(View.GONE);
        }

        if (o.etaMin > 0) {
            h.eta.setText(String.format(Locale.getDefault(), "%d min.", o.etaMin));
            h.eta.setVisibility(View.VISIBLE);
        } else {
            h.eta.setVisibility(View.GONE);
        }

        h.fareBits.setText(o.buildFareBits());
        h.fareBits.setVisibility(View.VISIBLE);
        // Shows the passenger's counter while the driver must answer, and the offer price
        // otherwise.
        h.price.setText(JsonUtil.money(o.effectiveDisplayPrice()));
        h.perKm.setText(String.format(Locale.getDefault(), "%s/km", JsonUtil.money(o.perKm)));
        h.kmInfo.setText(o.buildKmSummary(ctx));
        h.categoryBadge.setText(o.categoryBadge(ctx));
        h.categoryBadge.setVisibility(View.VISIBLE);

        // The multi-line route replaces the origin and destination lines only when stops exist, so
        // a segment route without stops still shows the two plain lines.
        String route = o.buildRouteDetail();
        if (!route.isEmpty() && o.hasStops()) {
            h.routeDetail.setText(route);
            h.routeDetail.setVisibility(View.VISIBLE);
            h.origin.setVisibility(View.GONE);
            h.destination.setVisibility(View.GONE);
        } else {
            h.routeDetail.setVisibility(View.GONE);
            h.origin.setVisibility(View.VISIBLE);
            h.destination.setVisibility(View.VISIBLE);
            h.origin.setText(o.origin);
            h.destination.setText(o.destination);
        }

        h.payment.setText(o.paymentMethod);

        if (o.displacement > 0.01) {
            h.displacement.setText(String.format(Locale.getDefault(), "+%s desloc.", JsonUtil.money(o.displacement)));
            h.displacement.setVisibility(View.VISIBLE);
        } else {
            h.displacement.setVisibility(View.GONE);
        }

        // Only the two waiting states get a badge; any other or missing status hides it.
        String st = o.negotiationStatus();
        if ("await_passenger".equals(st)) {
            h.negBadge.setText(R.string.driver_neg_sent);
            h.negBadge.setVisibility(View.VISIBLE);
        } else if ("await_driver".equals(st)) {
            h.negBadge.setText(R.string.driver_neg_pax_counter);
            h.negBadge.setVisibility(View.VISIBLE);
        } else {
            h.negBadge.setVisibility(View.GONE);
        }

        // Runs after the name was set above, so a non-empty receiver name overrides the passenger
        // name on delivery cards.
        if ("entregas".equals(o.rideType)) {
            h.entregasBadge.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(o.receiverName)) {
                h.paxName.setText(o.receiverName);
            }
        } else {
            h.entregasBadge.setVisibility(View.GONE);
        }

        // Resets alpha on the recycled view so no earlier value carries over.
        h.itemView.setAlpha(1f);
        // The lock text overwrites any negotiation text in the same badge. The wait is rounded up
        // to whole seconds, so 1500 ms left shows 2.
        long waitMs = listGate != null ? listGate.msUntilOpen(o) : 0L;
        if (waitMs > 0) {
            h.negBadge.setText(ctx.getString(
                    R.string.driver_offer_list_unlocking,
                    (int) Math.ceil(waitMs / 1000.0)));
            h.negBadge.setVisibility(View.VISIBLE);
        }

        // The lambda captures this offer, so a tap reports the offer bound here until the card is
        // rebound, even if the list has been replaced.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onOfferClick(o);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clears the container first, so it can be called again on the same layout. With segments,
     * each leg adds its start point and, when known, a km line, and the last leg's end closes the
     * list: legs A→B of 3.0 km and B→C give A, → 3.0 km, B, C. Without segments, it lists
     * Embarque, the numbered stops and Desembarque from origin, waypointStops and destination.
     */
    static void bindRouteContainer(Context ctx, LinearLayout container, DriverOffer o) {
        container.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(ctx);
        if (!o.tripSegments.isEmpty()) {
            for (DriverOffer.Segment seg : o.tripSegments) {
                addRoutePoint(inf, container, seg.fromLabel, seg.fromText, false);
                if (seg.hasDistance) {
                    addRouteKm(inf, container, seg.distanceKm);
                }
            }
            DriverOffer.Segment last = o.tripSegments.get(o.tripSegments.size() - 1);
            addRoutePoint(inf, container, last.toLabel, last.toText, true);
            return;
        }
        addRoutePoint(inf, container, "Embarque", o.origin, false);
        for (int i = 0; i < o.waypointStops.size(); i++) {
            addRoutePoint(inf, container, String.format(Locale.getDefault(), "Parada %d", i + 1),
                    o.waypointStops.get(i).text, false);
        }
        addRoutePoint(inf, container, "Desembarque", o.destination, true);
    }

    /**
     * Adds a bold accent label and a body text below it; the destination body uses the muted
     * colour. The label gets an 8 dp top gap only when the container already has children, so the
     * first point sits flush.
     */
    private static void addRoutePoint(LayoutInflater inf,
                                      LinearLayout container,
                                      String label, String text, boolean isDest) {
        TextView title = new TextView(container.getContext());
        title.setText(label);
        title.setTextColor(container.getContext().getColor(R.color.motora_accent));
        title.setTextSize(11f);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleLp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = container.getChildCount() > 0 ? dp(container, 8) : 0;
        title.setLayoutParams(titleLp);
        container.addView(title);

        TextView body = new TextView(container.getContext());
        body.setText(text);
        body.setTextColor(container.getContext().getColor(
                isDest ? R.color.motora_text_muted : R.color.motora_text));
        body.setTextSize(13f);
        LinearLayout.LayoutParams bodyLp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(container, 2);
        body.setLayoutParams(bodyLp);
        container.addView(body);
    }

    /**
     * Green bold distance line placed between two points, with 4 dp above and 2 dp below.
     */
    private static void addRouteKm(LayoutInflater inf,
                                   LinearLayout container, double km) {
        TextView kmLine = new TextView(container.getContext());
        kmLine.setText(String.format(Locale.getDefault(), "→ %.1f km", km));
        kmLine.setTextColor(container.getContext().getColor(R.color.motora_ok));
        kmLine.setTextSize(11f);
        kmLine.setTypeface(kmLine.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(container, 4);
        lp.bottomMargin = dp(container, 2);
        kmLine.setLayoutParams(lp);
        container.addView(kmLine);
    }

    /**
     * Converts density-independent pixels to whole pixels; at density 2.75, 8 dp gives 22 px.
     */
    private static int dp(LinearLayout container, int dp) {
        float density = container.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Looks each card view up once when the layout is inflated, so binding does no findViewById
     * calls.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView initials;
        final ImageView paxPhoto;
        final TextView paxName;
        final TextView paxRating;
        final TextView eta;
        final TextView fareBits;
        final TextView price;
        final TextView perKm;
        final TextView kmInfo;
        final TextView routeDetail;
        final TextView origin;
        final TextView destination;
        final TextView categoryBadge;
        final TextView payment;
        final TextView displacement;
        final TextView negBadge;
        final TextView entregasBadge;

        Holder(View v) {
            super(v);
            initials = v.findViewById(R.id.offerInitials);
            paxPhoto = v.findViewById(R.id.offerPaxPhoto);
            paxName = v.findViewById(R.id.offerPaxName);
            paxRating = v.findViewById(R.id.offerPaxRating);
            eta = v.findViewById(R.id.offerEta);
            fareBits = v.findViewById(R.id.offerFareBits);
            price = v.findViewById(R.id.offerPrice);
            perKm = v.findViewById(R.id.offerPerKm);
            kmInfo = v.findViewById(R.id.offerKmInfo);
            routeDetail = v.findViewById(R.id.offerRouteDetail);
            origin = v.findViewById(R.id.offerOrigin);
            destination = v.findViewById(R.id.offerDestination);
            categoryBadge = v.findViewById(R.id.offerCategoryBadge);
            payment = v.findViewById(R.id.offerPayment);
            displacement = v.findViewById(R.id.offerDisplacement);
            negBadge = v.findViewById(R.id.offerNegBadge);
            entregasBadge = v.findViewById(R.id.offerEntregasBadge);
        }
    }
}
