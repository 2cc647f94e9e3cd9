/*
 * Checks passenger information pages: the freight directory filtered by state and city, ride
 * recordings with downloads, the privacy text and the app-update list. Expected values are
 * computed from the stub server's store rather than fixed, so they follow the seed data. The
 * update test also switches to a second account to see the list that only that account receives,
 * then installs a release.
 */
package com.renvavik.passengerpages;

import static com.renvavik.StubTestSupport.login;
import static com.renvavik.StubTestSupport.waitUntil;
import static com.renvavik.passengerpages.PaxPages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.util.InstalledAppVersion;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Freight directory, recordings, privacy and app updates, as a passenger. */
@RunWith(RobolectricTestRunner.class)
public class PassengerInfoPagesTest {

    @Before
    public void setUp() {
        StubTestSupport.reset();
        login("passageiro@motora.test");
    }

    /**
     * Selects by the shown label and throws an AssertionError if no entry has it.
     */
    private static void select(Spinner s, String label) {
        for (int i = 0; i < s.getCount(); i++) {
            if (String.valueOf(s.getItemAtPosition(i)).equals(label)) {
                s.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void freteirosFindsTheDriversOfTheChosenCity() {
        Activity a = link("https://rides.example/motora/freteiros.php");
        Spinner uf = a.findViewById(R.id.spinnerUf);
        Spinner city = a.findViewById(R.id.spinnerCity);
        // One entry more than the stored states, for the leading placeholder choice.
        waitUntil(() -> uf.getCount() == store().all("ufs").size() + 1);
        a.findViewById(R.id.btnSearch).performClick();
        // Searching without a state is refused with a toast.
        assertEquals(a.getString(R.string.freteiros_select_uf), toast());

        select(uf, "São Paulo (SP)");
        // The city spinner is enabled and filled only after the chosen state's cities load.
        waitUntil(() -> city.isEnabled() && city.getCount() > 1);
        select(city, "São Paulo");
        a.findViewById(R.id.btnSearch).performClick();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.freteiros_title_city), text(a, R.id.resultTitle));
        // Ads without is_active count as active, so the filter defaults it to 1.
        int expected = store().where("frete_city_ads", ad -> ad.optInt("is_active", 1) == 1
                && "SP".equals(ad.optString("uf")) && "São Paulo".equals(ad.optString("city"))).size();
        assertEquals(expected, count(list));
        boolean eva = false;
        for (int i = 0; i < count(list); i++) {
            // The seeded user with id 5 must be one of the listed drivers.
            eva |= text(row(list, i).findViewById(R.id.itemName)).equals(user(5).optString("name"));
        }
        assertTrue(eva);
    }

    @Test
    public void recordingsOfferTheDownloadOfThoseNotExpired() {
        Activity a = menu(R.id.nav_gravacoes);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        int mine = store().where("ride_recordings", r -> r.optInt("user_id") == 1).size();
        waitUntil(() -> count(list) == mine);
        // The recording used as the one not yet expired is picked by the prefix of its expires_at.
        JSONObject live = store().where("ride_recordings", r -> r.optInt("user_id") == 1
                && r.optString("expires_at").startsWith("2030")).get(0);
        for (int i = 0; i < mine; i++) {
            View row = row(list, i);
            boolean isLive = text(row.findViewById(R.id.itemTitle)).equals("OS #" + live.optInt("ride_id"));
            // Only that recording's row shows the download button; the others hide it.
            assertEquals(isLive ? View.VISIBLE : View.GONE, row.findViewById(R.id.downloadBtn).getVisibility());
            if (isLive) {
                row.findViewById(R.id.downloadBtn).performClick();
                Intent open = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, open.getAction());
                // Downloading opens a view intent aimed at the download page for that recording's
                // id.
                assertTrue(open.getDataString().endsWith("/ride-recording-download.php?id=" + live.optInt("id")));
            }
        }
    }

    @Test
    public void privacyShowsTheServersText() {
        Activity a = menu(R.id.nav_privacidade);
        String text = store().find("legal_texts", "page", "privacy").optString("text");
        // Only the first line of the stored text is compared, which avoids depending on how the
        // page lays out the rest.
        waitUntil(() -> text(a, R.id.contentText).contains(text.split("\n")[0]));
    }

    @Test
    public void appUpdatesListBuildsOnlyForTheReleaseAccountAndInstallsOne() throws Exception {
        Activity a = menu(R.id.nav_app_updates);
        // An ordinary passenger is refused, and the list stays empty.
        assertEquals(a.getString(R.string.app_update_forbidden), text(a, R.id.updatesStatus));
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals(0, count(list));

        // A release account is added to the store and logged in, so the page lists the releases.
        store().insert("users", new JSONObject().put("id", 70).put("email", "release-admin@app.example")
                .put("password", "senha123").put("role", "passageiro").put("name", "Releases"));
        login("release-admin@app.example");
        Activity b = menu(R.id.nav_app_updates);
        RecyclerView releases = b.findViewById(R.id.recyclerView);
        waitUntil(() -> count(releases) == store().all("app_releases").size());
        int installed = InstalledAppVersion.read(b).versionCode;
        JSONObject newest = null;
        // The newest release is the one with the highest version_code, and it must be in the top
        // row.
        for (JSONObject r : store().all("app_releases")) {
            if (newest == null || r.optInt("version_code") > newest.optInt("version_code")) newest = r;
        }
        View top = row(releases, 0);
        assertTrue(text(top.findViewById(R.id.releaseVersion)).contains(newest.optString("version_name")));
        // The badge shows only when the newest release is newer than the installed app.
        assertEquals(newest.optInt("version_code") > installed ? View.VISIBLE : View.GONE,
                top.findViewById(R.id.releaseBadge).getVisibility());

        // The installer needs "install unknown apps" first: its settings page opens.
        top.findViewById(R.id.btnDownloadRelease).performClick();
        // Without install permission, the first click opens the unknown-apps settings; peek leaves
        // the intent queued.
        waitUntil(() -> {
            Intent i = shadowOf(b).peekNextStartedActivity();
            return i != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction());
        });
        // That intent is consumed so the later wait sees only the installer's start.
        shadowOf(b).getNextStartedActivity();
        // The first click already downloaded the package to the cache under its version code.
        File apk = new File(b.getCacheDir(), "updates/motora-" + newest.optInt("version_code") + ".apk");
        try (ZipFile zip = new ZipFile(apk)) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("META-INF/release.txt")).readAllBytes())
                    .startsWith(newest.optString("version_name")));
        }
        shadowOf(b.getPackageManager()).setCanRequestPackageInstalls(true);
        // The file is deleted so the second click must download it again before installing.
        Files.delete(apk.toPath());
        top.findViewById(R.id.btnDownloadRelease).performClick();
        waitUntil(() -> shadowOf(b).peekNextStartedActivity() != null);
        Intent install = shadowOf(b).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI with the package-archive MIME type.
        assertEquals("content", install.getData().getScheme());
        assertTrue(apk.length() > 0);
    }
}
