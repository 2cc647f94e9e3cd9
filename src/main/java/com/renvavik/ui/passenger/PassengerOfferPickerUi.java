/*
 * Runs the passenger's offer-picking panel: service chips, a women-driver switch shown only to
 * female passengers, a list of priced vehicle offers with a call-driver row after it, and a route
 * distance/time label. The host pushes state in through configurePassengerGender, setFreightMode,
 * resetCategory and bindPreview. Taps on chips, the switch, rows and price buttons update
 * activeType, serviceCategoryType and selected, and are reported through Callback. The inner
 * adapter reads the outer selected row and showCallActionRow, so list binding and selection share
 * that state.
 */
package com.renvavik.ui.passenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvavik.R;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seletor de ofertas do passageiro: chips de serviço (Normal / Compras / Pet), switch de motorista
 * mulher só para passageira, lista de carros/motos e ação Ligar ao Motorista.
 */
public final class PassengerOfferPickerUi {

    private static final String TYPE_NORMAL = "normal";
    private static final String TYPE_COMPRAS = "compras";
    private static final String TYPE_PET = "pet";
    /** Só passageira mulher. */
    private static final String TYPE_MULHER = "mulher";

    /**
     * Host hooks; onOfferSelected fires when a row is selected and when the picked row's price
     * changes, and onCategoryChanged receives activeType, which is "mulher" while women mode is on
     * rather than the tapped chip's type.
     */
    public interface Callback {
        void onOfferSelected(@Nullable OfferRow row);

        /** Cliente acionou serviço (normal/compras/pet/entregas/mulher). */
        void onCategoryChanged(@NonNull String type);

        /** Passageiro tocou em "Ligar ao Motorista". */
        void onCallDriverClick();
    }

    /**
     * Offer rows fill adapter positions 0 to rows.size()-1 and the call action sits at position
     * rows.size().
     */
    private static final int VIEW_OFFER = 0;
    private static final int VIEW_CALL = 1;

    private Callback callback;
    private final View categorySection;
    private final GridLayout categoryContainer;
    private final TextView routeMetrics;
    private final TextView offersEmpty;
    private final RecyclerView offersList;
    private final View driverModeSection;
    private final SwitchMaterial womenDriverSwitch;
    private final OfferAdapter adapter = new OfferAdapter();

    private boolean femalePassenger;
    private boolean showCallActionRow;
    /**
     * Effective type reported to the host; it can be "mulher" or "entregas", neither of which has
     * a chip.
     */
    private String activeType = TYPE_NORMAL;
    private String activeCategory = "carro";
    /**
     * Also read by the adapter through canCallDriver to enable the call button.
     */
    private OfferRow selected;
    /**
     * False in freight or tow mode; chip taps are then ignored and the chip and switch sections
     * are hidden.
     */
    private boolean chipsEnabled = true;
    /** Último tópico não-mulher (chip / serviço do app). */
    private String serviceCategoryType = TYPE_NORMAL;

    public PassengerOfferPickerUi(@NonNull View root) {
        driverModeSection = root.findViewById(R.id.passengerDriverModeSection);
        womenDriverSwitch = root.findViewById(R.id.switchWomenDriverMode);
        categorySection = root.findViewById(R.id.offerCategorySection);
        categoryContainer = root.findViewById(R.id.offerCategoryContainer);
        routeMetrics = root.findViewById(R.id.routeMetrics);
        offersEmpty = root.findViewById(R.id.offersEmpty);
        offersList = root.findViewById(R.id.offersList);
        offersList.setLayoutManager(new LinearLayoutManager(root.getContext()));
        offersList.setNestedScrollingEnabled(false);
        offersList.setAdapter(adapter);
        // The switch may be missing from the layout, hence the null checks on it throughout.
        if (womenDriverSwitch != null) {
            womenDriverSwitch.setOnCheckedChangeListener((btn, checked) -> {
                womenDriverSwitch.setText(checked ? R.string.offer_driver_mode_mulher : R.string.offer_driver_mode_geral);
                // The listener reads femalePassenger, so women mode only takes effect for a female
                // passenger; otherwise the last service type is restored.
                applyDriverModeFromSwitch(checked);
                if (callback != null) {
                    callback.onCategoryChanged(activeType);
                }
            });
        }
        // Chips are styled from activeType, still "normal" here, so the Normal chip starts
        // highlighted.
        buildCategoryChips();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void configurePassengerGender(boolean isFemalePassenger) {
        this.femalePassenger = isFemalePassenger;
        if (driverModeSection != null) {
            driverModeSection.setVisibility(isFemalePassenger && chipsEnabled ? View.VISIBLE : View.GONE);
        }
        // femalePassenger is assigned above first, so when setChecked(true) changes the state and
        // fires the listener, the listener sees a female passenger and also reports
        // onCategoryChanged.
        if (womenDriverSwitch != null && isFemalePassenger) {
            // Passageira começa com o modo mulher ligado; switch desligado = geral.
            womenDriverSwitch.setChecked(true);
        }
        // Applied explicitly because the listener does not fire when the switch was already
        // checked, and to reset a non-female passenger to the service type.
        applyDriverModeFromSwitch(isFemalePassenger && womenDriverSwitch != null && womenDriverSwitch.isChecked());
    }

    /** Switch 👩: ligado = oferta mulher; desligado = geral (normal / serviço chip). */
    private void applyDriverModeFromSwitch(boolean womenOnly) {
        if (femalePassenger && womenOnly) {
            activeType = TYPE_MULHER;
        } else {
            activeType = serviceCategoryType != null ? serviceCategoryType : TYPE_NORMAL;
        }
        refreshChipStyles();
    }

    /**
     * Records the service type and recomputes activeType, with women mode still taking precedence;
     * chips are restyled but the callback is not notified.
     */
    public void resetCategory(@NonNull String type) {
        serviceCategoryType = type != null ? type : TYPE_NORMAL;
        if (femalePassenger && womenDriverSwitch != null && womenDriverSwitch.isChecked()) {
            activeType = TYPE_MULHER;
        } else {
            activeType = serviceCategoryType;
        }
        refreshChipStyles();
    }

    public void setFreightMode(boolean freight, @Nullable String vehicleCategory) {
        // Chips are disabled for freight or the "guincho" category, e.g. setFreightMode(false,
        // "guincho") hides them but leaves activeType as it was.
        chipsEnabled = !freight && !"guincho".equals(vehicleCategory);
        categorySection.setVisibility(chipsEnabled ? View.VISIBLE : View.GONE);
        if (driverModeSection != null) {
            driverModeSection.setVisibility(chipsEnabled && femalePassenger ? View.VISIBLE : View.GONE);
        }
        activeCategory = vehicleCategory != null ? vehicleCategory : "carro";
        // activeType becomes "entregas" only when freight is on; switching freight off leaves it
        // until resetCategory, a chip tap or the switch changes it.
        if (freight) {
            activeType = "entregas";
        }
    }

    @NonNull
    public String getActiveType() {
        return activeType;
    }

    @NonNull
    public String getActiveCategory() {
        // A selected row with a non-empty category overrides the category given by setFreightMode
        // or bindPreview.
        if (selected != null && selected.vehicleCategory != null && !selected.vehicleCategory.isEmpty()) {
            return selected.vehicleCategory;
        }
        return activeCategory;
    }

    @Nullable
    public OfferRow getSelected() {
        return selected;
    }

    /** Há ofertas na pré-visualização (lista não vazia). */
    public boolean hasOfferRows() {
        // True exactly when the last bindPreview produced rows; clear resets it.
        return showCallActionRow;
    }

    public void clear() {
        selected = null;
        showCallActionRow = false;
        // The selection is dropped without notifying the callback.
        adapter.setRows(new ArrayList<>());
        routeMetrics.setText("");
        offersEmpty.setVisibility(View.GONE);
        offersList.setVisibility(View.GONE);
    }

    public void bindPreview(@NonNull JSONObject json, @NonNull String rideCategory) {
        activeCategory = rideCategory != null ? rideCategory : "carro";
        // Missing distance or duration reads as 0, which hides the metrics label below.
        double km = json.optDouble("distance_km", 0);
        double min = json.optDouble("duration_min", 0);
        if (km > 0 || min > 0) {
            routeMetrics.setVisibility(View.VISIBLE);
            // With the default locale, km 12.34 and min 18.6 give "12.3 km · ~19 min", the decimal
            // separator following the locale.
            routeMetrics.setText(String.format(Locale.getDefault(), "%.1f km · ~%.0f min", km, min));
        } else {
            routeMetrics.setVisibility(View.GONE);
        }

        List<OfferRow> rows = parseDrivers(json.optJSONArray("drivers"), rideCategory);
        adapter.setRows(rows);
        // With no rows there is no call row, the empty label shows and the selection is cleared.
        if (rows.isEmpty()) {
            showCallActionRow = false;
            offersEmpty.setVisibility(View.VISIBLE);
            offersList.setVisibility(View.GONE);
            selected = null;
        } else {
            showCallActionRow = true;
            offersEmpty.setVisibility(View.GONE);
            offersList.setVisibility(View.VISIBLE);
            // Selecting the default row also reports it via onOfferSelected.
            selectDefaultRow(rows);
        }
    }

    private void selectDefaultRow(@NonNull List<OfferRow> rows) {
        OfferRow pick = null;
        // The first row whose category is "carro" (any case) wins, otherwise the first row; for
        // [moto, carro, carro] index 1 is picked.
        for (OfferRow row : rows) {
            if ("carro".equalsIgnoreCase(row.vehicleCategory)) {
                pick = row;
                break;
            }
        }
        if (pick == null) {
            pick = rows.get(0);
        }
        selectRow(pick);
    }

    @NonNull
    private List<OfferRow> parseDrivers(@Nullable JSONArray drivers, @NonNull String rideCategory) {
        List<OfferRow> rows = new ArrayList<>();
        if (drivers == null) {
            return rows;
        }
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (d == null) {
                continue;
            }
            // A missing vehicle_category falls back to the ride category.
            String vehicleCategory = d.optString("vehicle_category", rideCategory);
            // Tow rides force every row to "guincho" whatever the driver entry says.
            if ("guincho".equals(rideCategory)) {
                vehicleCategory = "guincho";
            }
            // Defaults when absent: tier 3, title equal to the category, empty subtitle, price 0.
            rows.add(new OfferRow(
                    d.optInt("tier", 3),
                    vehicleCategory,
                    d.optString("title", vehicleCategory),
                    d.optString("subtitle", ""),
                    d.optDouble("price_total", 0)
            ));
        }
        return rows;
    }

    private void buildCategoryChips() {
        categoryContainer.removeAllViews();
        addChip(R.string.offer_cat_normal, TYPE_NORMAL);
        addChip(R.string.offer_cat_compras, TYPE_COMPRAS);
        addChip(R.string.offer_cat_pet, TYPE_PET);
    }

    private void addChip(int labelRes, @NonNull String type) {
        LayoutInflater inflater = LayoutInflater.from(categoryContainer.getContext());
        // Inflated with attachToRoot false so layout params can be set before addView below.
        AppCompatButton chip = (AppCompatButton) inflater.inflate(
                R.layout.item_offer_category_chip, categoryContainer, false);
        chip.setText(labelRes);
        chip.setTag(type);
        styleChip(chip, type.equals(activeType));
        chip.setOnClickListener(v -> {
            // Re-tapping the current service chip does nothing and sends no callback.
            if (!chipsEnabled || type.equals(serviceCategoryType)) {
                return;
            }
            serviceCategoryType = type;
            // With women mode on, a chip only changes the remembered service type and activeType
            // stays "mulher".
            if (femalePassenger && womenDriverSwitch != null && womenDriverSwitch.isChecked()) {
                activeType = TYPE_MULHER;
            } else {
                activeType = type;
            }
            refreshChipStyles();
            if (callback != null) {
                callback.onCategoryChanged(activeType);
            }
        });
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Width 0 with column weight 1 makes the chips share the grid width evenly.
        lp.width = 0;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        // 4dp right and bottom margin converted to pixels, e.g. density 2.0 gives 8px.
        lp.setMargins(0, 0, (int) (4 * chip.getResources().getDisplayMetrics().density),
                (int) (4 * chip.getResources().getDisplayMetrics().density));
        chip.setLayoutParams(lp);
        categoryContainer.addView(chip);
    }

    private void refreshChipStyles() {
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            View child = categoryContainer.getChildAt(i);
            String type = (String) child.getTag();
            // Highlights the chip matching serviceCategoryType, so in women mode the last service
            // chip stays highlighted.
            styleChip(child, type != null && type.equals(serviceCategoryType));
        }
    }

    private static void styleChip(@NonNull View chip, boolean active) {
        chip.setBackgroundResource(active ? R.drawable.bg_offer_chip_active : R.drawable.bg_offer_chip);
        if (chip instanceof AppCompatButton) {
            // Active chips use a fixed opaque text colour; inactive ones take the theme colour
            // resource.
            int color = active ? 0xFF041018 : ContextCompat.getColor(chip.getContext(), R.color.motora_text);
            ((AppCompatButton) chip).setTextColor(color);
        }
    }

    private void selectRow(@Nullable OfferRow row) {
        // Stored both here and in the adapter, whose full refresh redraws the highlight and the
        // call button's enabled state.
        selected = row;
        adapter.setSelectedRow(row);
        // A null selection is stored but not reported.
        if (callback != null && row != null) {
            callback.onOfferSelected(row);
        }
    }

    private boolean canCallDriver() {
        return selected != null;
    }

    /**
     * Rounds to the nearest 0.5 and clamps into half to double the base price: base 10 gives range
     * 5.0 to 20.0, and value 9.74 becomes 9.5; base 0 clamps every value to 0.
     */
    static double clampPrice(double base, double value) {
        double min = Math.round(base * 0.5 * 2) / 2.0;
        double max = Math.round(base * 2.0 * 2) / 2.0;
        double v = Math.round(value * 2) / 2.0;
        return Math.min(max, Math.max(min, v));
    }

    /** Linha carro/moto, destacada, ou ação Ligar ao Motorista no fim da lista. */
    private final class OfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<OfferRow> rows = new ArrayList<>();
        @Nullable
        private OfferRow selectedRow;

        /**
         * Copies into the adapter's own list and fully refreshes, including the trailing call row.
         */
        void setRows(@NonNull List<OfferRow> next) {
            rows.clear();
            rows.addAll(next);
            notifyDataSetChanged();
        }

        void setSelectedRow(@Nullable OfferRow row) {
            selectedRow = row;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The extra position after the offers is the call action only while showCallActionRow
            // is true.
            if (showCallActionRow && position == rows.size()) {
                return VIEW_CALL;
            }
            return VIEW_OFFER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_CALL) {
                View v = inflater.inflate(R.layout.item_passenger_offer_call_action, parent, false);
                return new CallHolder(v);
            }
            View v = inflater.inflate(R.layout.item_passenger_offer_pick, parent, false);
            return new OfferHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CallHolder) {
                CallHolder h = (CallHolder) holder;
                // A disabled call button is dimmed, and the click handler checks the selection
                // again at tap time.
                boolean enabled = canCallDriver();
                h.button.setEnabled(enabled);
                h.button.setAlpha(enabled ? 1f : 0.45f);
                h.button.setOnClickListener(v -> {
                    if (!canCallDriver() || callback == null) {
                        return;
                    }
                    callback.onCallDriverClick();
                });
                return;
            }
            OfferHolder h = (OfferHolder) holder;
            OfferRow row = rows.get(position);
            // Reference comparison; picked is captured at bind time and refreshed because every
            // selection change calls notifyDataSetChanged.
            boolean picked = row == selectedRow;
            h.root.setBackgroundResource(picked ? R.drawable.bg_offer_pick_selected : R.drawable.bg_offer_pick_card);
            h.radio.setChecked(picked);
            h.title.setText(row.title);
            h.subtitle.setText(row.subtitle);
            h.price.setText(JsonUtil.money(row.displayPrice));
            h.minus.setOnClickListener(v -> {
                // Each tap moves the price by 0.5 and re-clamps, e.g. base 10 at 5.0 stays 5.0 on
                // minus.
                row.displayPrice = clampPrice(row.basePrice, row.displayPrice - 0.5);
                h.price.setText(JsonUtil.money(row.displayPrice));
                // Only the picked row pushes its new price to the host.
                if (picked && callback != null) {
                    callback.onOfferSelected(row);
                }
            });
            h.plus.setOnClickListener(v -> {
                row.displayPrice = clampPrice(row.basePrice, row.displayPrice + 0.5);
                h.price.setText(JsonUtil.money(row.displayPrice));
                if (picked && callback != null) {
                    callback.onOfferSelected(row);
                }
            });
            h.root.setOnClickListener(v -> selectRow(row));
        }

        @Override
        public int getItemCount() {
            // One extra item for the call action when there are offers.
            return rows.size() + (showCallActionRow ? 1 : 0);
        }

        final class OfferHolder extends RecyclerView.ViewHolder {
            final View root;
            final RadioButton radio;
            final TextView title;
            final TextView subtitle;
            final TextView price;
            final AppCompatButton minus;
            final AppCompatButton plus;

            OfferHolder(@NonNull View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.offerPickRoot);
                radio = itemView.findViewById(R.id.offerPickRadio);
                title = itemView.findViewById(R.id.offerPickTitle);
                subtitle = itemView.findViewById(R.id.offerPickSubtitle);
                price = itemView.findViewById(R.id.offerPickPrice);
                minus = itemView.findViewById(R.id.btnOfferPriceMinus);
                plus = itemView.findViewById(R.id.btnOfferPricePlus);
            }
        }

        final class CallHolder extends RecyclerView.ViewHolder {
            final AppCompatButton button;

            CallHolder(@NonNull View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.btnOfferCallDriver);
            }
        }
    }

    /**
     * basePrice is fixed from the preview; displayPrice starts equal to it and is changed by the
     * plus and minus buttons within clampPrice's range.
     */
    public static class OfferRow {
        public final int tier;
        public final String vehicleCategory;
        public final String title;
        public final String subtitle;
        public final double basePrice;
        public double displayPrice;

        OfferRow(int tier, @NonNull String vehicleCategory, @NonNull String title, @NonNull String subtitle, double basePrice) {
            this.tier = tier;
            this.vehicleCategory = vehicleCategory;
            this.title = title;
            this.subtitle = subtitle;
            this.basePrice = basePrice;
            this.displayPrice = basePrice;
        }

        @NonNull
        public String key() {
            // Rows with the same vehicle category and tier share a key; the adapter marks the
            // selected row itself, so only that one shows as selected.
            return vehicleCategory + ":" + tier;
        }
    }
}
