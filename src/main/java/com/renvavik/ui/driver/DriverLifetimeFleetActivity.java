/*
 * Fetches the fleet's drivers, shows how many are online and offline, and draws a marker for each
 * driver that has coordinates. load and onMapReady can finish in either order, so both call
 * renderMarkers. renderMarkers does nothing until the map exists and otherwise redraws from the
 * latest drivers list. drivers is the state they share, and each successful load replaces it
 * whole.
 */
package com.renvavik.ui.driver;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Frota (motorista vitalício): quantos motoristas estão online/offline e, com o mapa pronto, um
 * marcador por motorista com posição conhecida.
 */
public class DriverLifetimeFleetActivity extends DriverBaseActivity implements OnMapReadyCallback {

    private TextView fleetSummary;
    private GoogleMap map;
    /**
     * Starts empty, so a map that is ready before the first load draws no markers.
     */
    private List<JSONObject> drivers = new ArrayList<>();

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_driver_lifetime_fleet;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_lifetime_fleet);
    }

    @Override
    protected void onPageReady() {
        fleetSummary = findViewById(R.id.fleetSummary);
        // The refresh button repeats the whole load, including the marker redraw.
        findViewById(R.id.btnFleetRefresh).setOnClickListener(v -> load());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fleetMapFragment);
        // If the fragment is absent, no map is requested, but the summary still loads.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        load();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        renderMarkers();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().driverLifetimeFleetMap();
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    // On failure, the summary shows the server error or, when there is none, the
                    // lifetime-only message; the old list and markers stay as they were.
                    fleetSummary.setText(r.error != null ? r.error : getString(R.string.driver_fleet_lifetime_only));
                    return;
                }
                drivers = JsonUtil.asList(r.json.optJSONArray("drivers"));
                int online = 0;
                for (JSONObject d : drivers) {
                    if (d.optInt("is_online", 0) == 1) {
                        online++;
                    }
                }
                // Offline is the total minus online; for example, 5 drivers with 2 online give 2
                // and 3. A driver without is_online == 1 counts as offline.
                fleetSummary.setText(getString(R.string.driver_fleet_summary, online, drivers.size() - online));
                renderMarkers();
            });
        });
    }

    private void renderMarkers() {
        if (map == null) {
            return;
        }
        // Removes the previous markers so that a reload does not draw duplicates.
        map.clear();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        boolean any = false;
        for (JSONObject d : drivers) {
            // isNull is true for a missing key as well as an explicit JSON null, so such drivers
            // are counted in the summary but get no marker.
            if (d.isNull("lat") || d.isNull("lng")) {
                continue;
            }
            boolean online = d.optInt("is_online", 0) == 1;
            String name = JsonUtil.str(d, "name");
            LatLng pos = new LatLng(d.optDouble("lat"), d.optDouble("lng"));
            map.addMarker(new MarkerOptions().position(pos)
                    .title(name.isEmpty() ? getString(R.string.driver_fleet_driver_fallback) : name)
                    .snippet(getString(online ? R.string.driver_fleet_status_online : R.string.driver_fleet_status_offline))
                    .icon(BitmapDescriptorFactory.defaultMarker(online
                            ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_AZURE)));
            bounds.include(pos);
            any = true;
        }
        if (any) {
            // The camera is centred on the middle of the bounding box at a fixed zoom of 12,
            // rather than fitted to the box. It moves only when at least one marker was drawn.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), 12f));
        }
    }
}
