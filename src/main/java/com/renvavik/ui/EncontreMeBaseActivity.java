/*
 * Builds a tracking screen that lists the user's devices with online state, draws the selected
 * device's recent GPS trail on a map, and shows a text report of its sessions and latest points.
 * `onCreate` binds the views and starts `load`, which fetches a summary and the device list off
 * the main thread and then calls `loadTrailAndReport` for the chosen device. Both fetches run on
 * one single-thread executor, so their network calls run one at a time in submission order.
 * Results are applied on the UI thread into shared fields (`devices`, `selectedDeviceKey`,
 * `trailPoints`), which `renderMap` and `renderReport` then read. The map can become ready before
 * or after the data arrives, so `onMapReady` redraws and `renderMap` does nothing while the map is
 * null.
 */
package com.renvavik.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.util.DeviceTrackHelper;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraToolbarHelper;
import com.renvavik.util.RoleGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses only choose the access area through `requiredArea`; all screen logic lives here.
 */
public abstract class EncontreMeBaseActivity extends AppCompatActivity implements OnMapReadyCallback {
    private TextView statDevices;
    private TextView statOnline;
    private TextView statPoints;
    private TextView statKm;
    private TextView currentLabel;
    private TextView currentMeta;
    private MaterialButton btnMapCurrent;
    private MaterialButton btnGoCurrent;
    private MaterialButton btnRefresh;
    private TextView trailStatus;
    private TextView mapLegend;
    private RecyclerView deviceList;
    private TextView reportTitle;
    private TextView reportGrid;
    private TextView sessionsList;
    private TextView trailTable;
    private ProgressBar pageProgress;

    private EncontreMeDeviceAdapter adapter;
    private GoogleMap googleMap;
    private Marker mapMarker;
    private Polyline mapPolyline;
    /**
     * A single worker thread means a trail load queued after `load` always starts after the
     * summary and list requests have returned.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Parsed device rows in server order, with this phone's row inserted at index 0 when the
     * server did not list it. Rebuilt by each `parseDevices` call.
     */
    private final List<EncontreMeDeviceAdapter.DeviceRow> devices = new ArrayList<>();
    /**
     * Key of the phone running the app, read once in `onCreate`; its row is flagged as current and
     * feeds the top box.
     */
    private String currentDeviceKey = "";
    /**
     * Empty until the first list arrives; after that, row taps and the first load set it, and it
     * decides whose trail and report are shown.
     */
    private String selectedDeviceKey = "";
    /**
     * Replaced as a whole list, never mutated, so `renderMap` and `renderReport` always see one
     * consistent trail.
     */
    private List<TrailPoint> trailPoints = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When access is refused, the method stops before the layout is set, so every view field
        // stays null and no loading starts.
        if (!RoleGuard.ensureAccess(this, requiredArea())) {
            return;
        }
        setContentView(R.layout.activity_passenger_encontre_me);
        // Read before any row is parsed, because `parseDevices` compares each key against it.
        currentDeviceKey = DeviceTrackHelper.getDeviceKey(this);

        MaterialToolbar toolbar = findViewById(R.id.pageToolbar);
        MotoraToolbarHelper.bindBackToolbar(this, toolbar, R.string.nav_encontre_me, () -> onBackPressed());

        statDevices = findViewById(R.id.statDevices);
        statOnline = findViewById(R.id.statOnline);
        statPoints = findViewById(R.id.statPoints);
        statKm = findViewById(R.id.statKm);
        currentLabel = findViewById(R.id.currentLabel);
        currentMeta = findViewById(R.id.currentMeta);
        btnMapCurrent = findViewById(R.id.btnMapCurrent);
        btnGoCurrent = findViewById(R.id.btnGoCurrent);
        btnRefresh = findViewById(R.id.btnRefresh);
        trailStatus = findViewById(R.id.trailStatus);
        mapLegend = findViewById(R.id.mapLegend);
        deviceList = findViewById(R.id.deviceList);
        reportTitle = findViewById(R.id.reportTitle);
        reportGrid = findViewById(R.id.reportGrid);
        sessionsList = findViewById(R.id.sessionsList);
        trailTable = findViewById(R.id.trailTable);
        pageProgress = findViewById(R.id.pageProgress);

        deviceList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EncontreMeDeviceAdapter();
        // The listener routes all row actions through `selectDevice`, so a tap also refreshes the
        // highlight and reloads that device's trail.
        adapter.setListener(new EncontreMeDeviceAdapter.Listener() {
            @Override
            public void onSelect(EncontreMeDeviceAdapter.DeviceRow row) {
                selectDevice(row.deviceKey);
            }

            @Override
            public void onMap(EncontreMeDeviceAdapter.DeviceRow row) {
                // Selecting first queues the trail load; the camera move below runs right away on
                // the row's last known position.
                selectDevice(row.deviceKey);
                if (row.hasLocation()) {
                    focusMap(row.lat, row.lng, 17f);
                }
            }

            @Override
            public void onNavigate(EncontreMeDeviceAdapter.DeviceRow row) {
                if (row.hasLocation()) {
                    openNavigation(row.lat, row.lng, row.label);
                }
            }
        });
        deviceList.setAdapter(adapter);

        // A manual refresh also sends a location ping before reloading, unlike the first load.
        btnRefresh.setOnClickListener(v -> load(true));

        // The map loads asynchronously; `onMapReady` fires later on the UI thread. A missing
        // fragment just leaves `googleMap` null, and all map drawing is skipped.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.encontreMapFragment);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // The first load runs without a ping and without waiting for the map.
        load(false);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // Fixed starting view shown until `renderMap` finds a position to frame.
        LatLng goioere = new LatLng(-25.5163, -54.5854);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(goioere, 12f));
        // Draws any trail that was already loaded before the map became ready.
        renderMap();
    }

    private MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    private SessionStore session() {
        return ((MotoraApp) getApplication()).getSessionStore();
    }

    /**
     * Null-checked because the progress view is looked up by id and may be absent from the layout.
     */
    private void setLoading(boolean loading) {
        if (pageProgress != null) {
            pageProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs the network part on the executor and applies results on the UI thread. `manualPing`
     * true sends a ping first, then waits 600 ms before fetching, so the list is read after the
     * ping was sent.
     */
    private void load(boolean manualPing) {
        setLoading(true);
        trailStatus.setText(manualPing ? "Atualizando…" : "Carregando…");
        executor.execute(() -> {
            if (manualPing) {
                DeviceTrackHelper.pingIfLoggedIn(this, api(), session(), "manual");
                try {
                    Thread.sleep(600);
                } catch (InterruptedException stopped) {
                    // Interrupted by onDestroy's shutdownNow: the screen is gone, nothing is fetched.
                    return;
                }
            }
            // Both requests run one after the other on the worker thread; the UI is only touched
            // inside `runOnUiThread`.
            MotoraApiClient.ApiResult summary = api().deviceTrackSummary();
            MotoraApiClient.ApiResult list = api().deviceTrackList();
            runOnUiThread(() -> {
                // An answer that arrives after onDestroy is dropped: the trail load below would
                // go to the shut-down executor and throw.
                if (isDestroyed()) {
                    return;
                }
                // The stats are filled in independently of the list result. A good summary with a
                // failed list still updates the four counters before the toast.
                if (summary.ok) {
                    JSONObject s = summary.json.optJSONObject("summary");
                    if (s != null) {
                        statDevices.setText(s.optInt("device_count", 0) + "\nAparelhos");
                        statOnline.setText(s.optInt("online_count", 0) + "\nOnline");
                        statPoints.setText(s.optInt("total_points", 0) + "\nPontos GPS");
                        // The `pt-BR` locale gives a decimal comma, e.g. 12.34 shows as "12,3 km".
                        statKm.setText(String.format(
                                Locale.forLanguageTag("pt-BR"),
                                "%.1f km",
                                s.optDouble("total_distance_km", 0d)));
                    }
                }
                // On failure the old device rows, selection and trail stay on screen; only the
                // spinner is hidden and the error is shown.
                if (!list.ok) {
                    setLoading(false);
                    toast(list.error != null ? list.error : getString(R.string.error_generic));
                    return;
                }
                parseDevices(list.json.optJSONArray("devices"));
                // Only the first successful load picks a device: this phone's key first, and the
                // first row when that key is not listed. Later refreshes keep the user's choice.
                if (selectedDeviceKey.isEmpty()) {
                    selectedDeviceKey = currentDeviceKey;
                    if (!hasDeviceKey(selectedDeviceKey) && !devices.isEmpty()) {
                        selectedDeviceKey = devices.get(0).deviceKey;
                    }
                }
                renderCurrentBox();
                refreshDeviceList();
                setLoading(false);
                // Queued on the same executor, so the trail request goes out after this list
                // response has been handled.
                loadTrailAndReport(selectedDeviceKey);
            });
        });
    }

    /**
     * Rebuilds `devices` from the server array and skips entries that are not objects or have no
     * key. Missing labels become "Aparelho" and missing coordinates become NaN, which
     * `hasLocation` and `renderMap` treat as no position.
     */
    private void parseDevices(JSONArray arr) {
        devices.clear();
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject d = arr.optJSONObject(i);
            if (d == null) {
                continue;
            }
            String key = JsonUtil.str(d, "device_key");
            if (key.isEmpty()) {
                continue;
            }
            String label = JsonUtil.str(d, "label");
            if (label.isEmpty()) {
                label = "Aparelho";
            }
            String shortId = JsonUtil.str(d, "short_id");
            // A key like "abcdef123456" gets "123456". A key of six or fewer characters keeps an
            // empty reference here.
            if (shortId.isEmpty() && key.length() > 6) {
                shortId = key.substring(key.length() - 6);
            }
            // An explicit JSON null is turned into NaN here; `optDouble` also gives NaN when the
            // field is absent.
            double lat = d.isNull("lat") ? Double.NaN : d.optDouble("lat");
            double lng = d.isNull("lng") ? Double.NaN : d.optDouble("lng");
            String lastSeen = JsonUtil.str(d, "last_seen_at");
            boolean online = DeviceTrackHelper.isOnline(lastSeen);
            devices.add(new EncontreMeDeviceAdapter.DeviceRow(
                    key,
                    label,
                    shortId,
                    lat,
                    lng,
                    lastSeen,
                    online,
                    key.equals(currentDeviceKey),
                    key.equals(selectedDeviceKey)));
        }
        // This phone always gets a row, placed first, even before it has sent any point; that row
        // has no position and shows offline.
        if (!hasDeviceKey(currentDeviceKey)) {
            devices.add(0, new EncontreMeDeviceAdapter.DeviceRow(
                    currentDeviceKey,
                    DeviceTrackHelper.deviceLabel(),
                    currentDeviceKey.length() > 6 ? currentDeviceKey.substring(currentDeviceKey.length() - 6) : currentDeviceKey,
                    Double.NaN,
                    Double.NaN,
                    "",
                    false,
                    true,
                    currentDeviceKey.equals(selectedDeviceKey)));
        }
    }

    /**
     * Linear scan by exact key; the list is small and rebuilt on each load.
     */
    private boolean hasDeviceKey(String key) {
        for (EncontreMeDeviceAdapter.DeviceRow d : devices) {
            if (d.deviceKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first row with this key, or null when none matches; callers fall back to default
     * labels on null.
     */
    private EncontreMeDeviceAdapter.DeviceRow findDevice(String key) {
        for (EncontreMeDeviceAdapter.DeviceRow d : devices) {
            if (d.deviceKey.equals(key)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Copies every row with a fresh `selected` flag taken from `selectedDeviceKey`, so the
     * highlight follows the current choice without parsing the list again.
     */
    private void refreshDeviceList() {
        List<EncontreMeDeviceAdapter.DeviceRow> rows = new ArrayList<>();
        for (EncontreMeDeviceAdapter.DeviceRow d : devices) {
            rows.add(new EncontreMeDeviceAdapter.DeviceRow(
                    d.deviceKey,
                    d.label,
                    d.shortId,
                    d.lat,
                    d.lng,
                    d.lastSeenAt,
                    d.online,
                    d.isCurrent,
                    d.deviceKey.equals(selectedDeviceKey)));
        }
        adapter.setItems(rows);
        if (rows.isEmpty()) {
            trailStatus.setText(getString(R.string.encontre_me_no_devices));
        }
    }

    /**
     * Fills the top box for this phone. With no row or no position, both action buttons are
     * disabled.
     */
    private void renderCurrentBox() {
        EncontreMeDeviceAdapter.DeviceRow cur = findDevice(currentDeviceKey);
        String label = cur != null ? cur.label : DeviceTrackHelper.deviceLabel();
        boolean online = cur != null && cur.online;
        currentLabel.setText(label + (online ? " · online" : " · offline"));
        if (cur != null && cur.hasLocation()) {
            currentMeta.setText("Última posição: " + DeviceTrackHelper.formatWhen(cur.lastSeenAt) + " · ref. " + cur.shortId);
            btnMapCurrent.setEnabled(true);
            btnGoCurrent.setEnabled(true);
            // The listeners capture this row and label; the next `renderCurrentBox` call replaces
            // them.
            btnMapCurrent.setOnClickListener(v -> {
                selectDevice(currentDeviceKey);
                focusMap(cur.lat, cur.lng, 17f);
            });
            btnGoCurrent.setOnClickListener(v -> openNavigation(cur.lat, cur.lng, label));
        } else {
            currentMeta.setText("Aguardando GPS… Use o app com localização ativa e toque em Atualizar.");
            btnMapCurrent.setEnabled(false);
            btnGoCurrent.setEnabled(false);
        }
    }

    /**
     * A null key becomes empty, which `loadTrailAndReport` handles by clearing the map and report.
     */
    private void selectDevice(String key) {
        selectedDeviceKey = key != null ? key : "";
        refreshDeviceList();
        loadTrailAndReport(selectedDeviceKey);
    }

    private void loadTrailAndReport(String deviceKey) {
        // An empty key means there is nothing to fetch: the trail is cleared and the report shows
        // its "select a device" state right away.
        if (deviceKey == null || deviceKey.isEmpty()) {
            trailPoints = new ArrayList<>();
            renderMap();
            renderReport(null, trailPoints);
            return;
        }
        trailStatus.setText("Carregando trajeto…");
        // The key is captured at call time, so the status text and the row lookup use the device
        // that was asked for.
        executor.execute(() -> {
            MotoraApiClient.ApiResult trailRes = api().deviceTrackTrail(deviceKey);
            MotoraApiClient.ApiResult reportRes = api().deviceTrackReport(deviceKey);
            runOnUiThread(() -> {
                // A failed trail request parses to an empty list, which clears the drawn path.
                trailPoints = parseTrail(trailRes);
                EncontreMeDeviceAdapter.DeviceRow sel = findDevice(deviceKey);
                if (trailRes.ok) {
                    int n = trailPoints.size();
                    String name = sel != null ? sel.label : "Aparelho";
                    // Example: 5 points reads "Name: trajeto com 5 pontos.", 1 point gets the
                    // single-point text, and 0 gets the no-recent-points text.
                    if (n >= 2) {
                        trailStatus.setText(name + ": trajeto com " + n + " pontos.");
                    } else if (n == 1) {
                        trailStatus.setText(name + ": só 1 ponto registrado.");
                    } else {
                        trailStatus.setText(name + ": nenhum ponto recente.");
                    }
                } else {
                    trailStatus.setText(trailRes.error != null ? trailRes.error : getString(R.string.error_generic));
                }
                renderMap();
                // A failed report request passes null, which hides the grid, sessions and trail
                // table.
                JSONObject report = reportRes.ok ? reportRes.json.optJSONObject("report") : null;
                renderReport(report, trailPoints);
            });
        });
    }

    /**
     * Keeps point order as sent by the server; `renderMap` treats the last entry as the newest
     * position. A missing lat or lng becomes NaN.
     */
    private List<TrailPoint> parseTrail(MotoraApiClient.ApiResult res) {
        List<TrailPoint> out = new ArrayList<>();
        if (!res.ok) {
            return out;
        }
        JSONArray pts = res.json.optJSONArray("points");
        if (pts == null) {
            return out;
        }
        for (int i = 0; i < pts.length(); i++) {
            JSONObject p = pts.optJSONObject(i);
            if (p == null) {
                continue;
            }
            out.add(new TrailPoint(
                    p.optDouble("lat"),
                    p.optDouble("lng"),
                    JsonUtil.str(p, "at"),
                    JsonUtil.str(p, "reason")));
        }
        return out;
    }

    /**
     * Redraws from scratch: removes the previous marker and line, draws a path only for two or
     * more points, places one marker, then frames everything drawn.
     */
    private void renderMap() {
        if (googleMap == null) {
            return;
        }
        // Removing the old overlays first keeps repeated redraws from stacking markers and lines
        // on the map.
        if (mapMarker != null) {
            mapMarker.remove();
            mapMarker = null;
        }
        if (mapPolyline != null) {
            mapPolyline.remove();
            mapPolyline = null;
        }

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        boolean hasAny = false;

        // A single point gives no line; it is still shown by the marker below.
        if (trailPoints.size() >= 2) {
            List<LatLng> path = new ArrayList<>();
            for (TrailPoint p : trailPoints) {
                LatLng ll = new LatLng(p.lat, p.lng);
                path.add(ll);
                bounds.include(ll);
                hasAny = true;
            }
            mapPolyline = googleMap.addPolyline(new PolylineOptions()
                    .addAll(path)
                    .color(0xFF6EA8FF)
                    .width(8f)
                    .geodesic(true));
        }

        // The marker goes on the newest trail point, or on the device row's last position when the
        // trail is empty. When both are missing or NaN, no marker is drawn.
        TrailPoint last = trailPoints.isEmpty() ? null : trailPoints.get(trailPoints.size() - 1);
        EncontreMeDeviceAdapter.DeviceRow sel = findDevice(selectedDeviceKey);
        double lat = Double.NaN;
        double lng = Double.NaN;
        if (last != null) {
            lat = last.lat;
            lng = last.lng;
        } else if (sel != null) {
            lat = sel.lat;
            lng = sel.lng;
        }
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            LatLng pos = new LatLng(lat, lng);
            String title = sel != null ? sel.label : "Posição";
            mapMarker = googleMap.addMarker(new MarkerOptions().position(pos).title(title));
            bounds.include(pos);
            hasAny = true;
        }

        // `newLatLngBounds` with padding throws when the map view has no size yet; the fallback
        // centres on the bounds at zoom 14 without animation.
        if (hasAny) {
            try {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
            } catch (Exception e) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), 14f));
            }
        }

        // The legend counts points only when a line was drawn; otherwise it shows the default
        // string resource.
        if (mapLegend != null) {
            mapLegend.setText(trailPoints.size() >= 2
                    ? "Trajeto: " + trailPoints.size() + " pontos · linha azul = percurso"
                    : getString(R.string.encontre_me_map_legend));
        }
    }

    /**
     * Moves the existing marker too, so the pin matches the camera until the next `renderMap`.
     */
    private void focusMap(double lat, double lng, float zoom) {
        if (googleMap == null) {
            return;
        }
        LatLng pos = new LatLng(lat, lng);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));
        if (mapMarker != null) {
            mapMarker.setPosition(pos);
        }
    }

    /**
     * Tries the maps app with a `geo:` URI that drops a labelled pin, and falls back to a web
     * directions link when no app handles it. Double concatenation always uses a dot, e.g.
     * "geo:-23.5,-46.6?q=-23.5,-46.6(Name)".
     */
    private void openNavigation(double lat, double lng, String label) {
        // Encoding keeps spaces, commas or parentheses in a label from breaking the query part of
        // the URI.
        String name = Uri.encode(label != null ? label : "Dispositivo");
        Uri geo = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + name + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW, geo);
        intent.setPackage("com.google.android.apps.maps");
        // `resolveActivity` returns null when no installed app accepts the intent with that
        // package set.
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent.setPackage(null);
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + lat + "," + lng + "&travelmode=driving"));
        }
        startActivity(intent);
    }

    /**
     * A null report hides the three detail views and shows the prompt title. The trail table is
     * built from the points passed in, not from the report JSON.
     */
    private void renderReport(JSONObject report, List<TrailPoint> trail) {
        if (report == null) {
            reportTitle.setText(getString(R.string.encontre_me_select_device));
            reportGrid.setVisibility(View.GONE);
            sessionsList.setVisibility(View.GONE);
            trailTable.setVisibility(View.GONE);
            return;
        }
        String label = JsonUtil.str(report, "label");
        if (label.isEmpty()) {
            label = "Aparelho";
        }
        boolean online = report.optBoolean("online_now", false);
        reportTitle.setText(label + " · ref. " + JsonUtil.str(report, "short_id") + (online ? " · online" : " · offline"));

        reportGrid.setVisibility(View.VISIBLE);
        // Counts use `%d`, the distance gets one decimal with a comma, and the session count falls
        // back to 0 when the array is missing.
        reportGrid.setText(String.format(
                Locale.forLanguageTag("pt-BR"),
                "Pontos GPS: %d\nDistância: %.1f km\nPrimeiro: %s\nÚltimo: %s\nSessões: %d",
                report.optInt("point_count", 0),
                report.optDouble("distance_km", 0d),
                DeviceTrackHelper.formatWhen(JsonUtil.str(report, "first_at")),
                DeviceTrackHelper.formatWhen(JsonUtil.str(report, "last_at")),
                report.optJSONArray("sessions") != null ? report.optJSONArray("sessions").length() : 0));

        JSONArray sessions = report.optJSONArray("sessions");
        if (sessions != null && sessions.length() > 0) {
            StringBuilder sb = new StringBuilder();
            // Walks the sessions backwards, so the last one in the array is listed first; null
            // entries are skipped.
            for (int i = sessions.length() - 1; i >= 0; i--) {
                JSONObject s = sessions.optJSONObject(i);
                if (s == null) {
                    continue;
                }
                sb.append(DeviceTrackHelper.formatWhen(JsonUtil.str(s, "started_at")))
                        .append(" → ")
                        .append(DeviceTrackHelper.formatWhen(JsonUtil.str(s, "ended_at")))
                        .append("\n")
                        .append(s.optInt("point_count", 0))
                        .append(" pts · ")
                        .append(String.format(Locale.forLanguageTag("pt-BR"), "%.1f km", s.optDouble("distance_km", 0d)))
                        .append("\n\n");
            }
            // `trim` removes the blank line left after the final session.
            sessionsList.setText(sb.toString().trim());
            sessionsList.setVisibility(View.VISIBLE);
        } else {
            sessionsList.setVisibility(View.GONE);
        }

        if (trail != null && !trail.isEmpty()) {
            StringBuilder tb = new StringBuilder();
            // Shows at most the 40 newest points, newest first: with 55 points, `i` runs from 54
            // down to 15.
            int max = Math.min(40, trail.size());
            for (int i = trail.size() - 1; i >= trail.size() - max; i--) {
                TrailPoint p = trail.get(i);
                tb.append(DeviceTrackHelper.formatWhen(p.at))
                        .append(" · ")
                        .append(String.format(Locale.US, "%.5f", p.lat))
                        .append(", ")
                        .append(String.format(Locale.US, "%.5f", p.lng))
                        .append(" · ")
                        .append(reasonLabel(p.reason))
                        .append("\n");
            }
            trailTable.setText(tb.toString().trim());
            trailTable.setVisibility(View.VISIBLE);
        } else {
            trailTable.setVisibility(View.GONE);
        }
    }

    /**
     * Matches case-insensitively via `Locale.ROOT`. Unknown reasons are shown as sent, and null
     * shows a dash.
     */
    private static String reasonLabel(String reason) {
        if (reason == null) {
            return "—";
        }
        switch (reason.toLowerCase(Locale.ROOT)) {
            case "open":
                return "Abriu app";
            case "login":
                return "Login";
            case "interval":
                return "Periódico";
            case "online":
                return "Online";
            case "manual":
                return "Manual";
            case "logout":
                return "Saiu";
            default:
                return reason;
        }
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // `shutdownNow` interrupts the running task and drops queued ones; UI callbacks that still
        // arrive are handled as described in `load`.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Checked in `onCreate` before anything else; each subclass sets which role area may open the
     * screen.
     */
    protected abstract RoleGuard.Area requiredArea();

    /**
     * One immutable trail sample; `at` and `reason` are the raw strings, formatted only for
     * display.
     */
    private static class TrailPoint {
        final double lat;
        final double lng;
        final String at;
        final String reason;

        TrailPoint(double lat, double lng, String at, String reason) {
            this.lat = lat;
            this.lng = lng;
            this.at = at;
            this.reason = reason;
        }
    }
}
