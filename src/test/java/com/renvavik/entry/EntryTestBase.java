package com.renvavik.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renvavik.MotoraApp;
import com.renvavik.StubTestSupport;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the entry tests: a fresh stand-in server and small view actions. */
@RunWith(RobolectricTestRunner.class)
public abstract class EntryTestBase {

    @Before
    public void resetServer() {
        StubTestSupport.reset();
    }

    static MotoraApp app() {
        return (MotoraApp) RuntimeEnvironment.getApplication();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the activity starts another one and returns that intent. */
    static Intent started(Activity a) {
        StubTestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertStarted(Activity a, Class<?> target) {
        Intent next = started(a);
        assertNotNull(next.getComponent());
        assertEquals(target.getName(), next.getComponent().getClassName());
    }

    /** The last code the stand-in "sent" to this address (it writes them to its log). */
    static String sentCode(String email) {
        List<String> log = StubTestSupport.server().store().log();
        Pattern p = Pattern.compile(" to " + Pattern.quote(email) + " code=(\\d{6})$");
        for (int i = log.size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(log.get(i));
            if (m.find()) return m.group(1);
        }
        throw new AssertionError("no code sent to " + email);
    }

    /** A code that is not the one sent. */
    static String wrong(String code) {
        return code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
    }
}
