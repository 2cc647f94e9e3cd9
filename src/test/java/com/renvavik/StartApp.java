package com.renvavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvavik.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The README's start: {@code mvn -q test -Dtest=StartApp} builds the app, starts the stand-in
 * server on loopback, launches LauncherActivity under Robolectric pointed at it, prints the screen
 * it reaches (activity and visible texts) and saves a picture of it to target/start-screen.png.
 * {@code -Dstart.login=<seed e-mail>} logs that user in first, so the launcher opens the role's home.
 * Not named *Test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + StubTestSupport.server().baseUrl());
        String email = System.getProperty("start.login", "");
        if (!email.isEmpty()) StubTestSupport.login(email);

        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher hands on to login or a home; a screen that finishes at once hands on again.
        for (int hops = 0; hops < 3 && (hops == 0 || screen.isFinishing()); hops++) {
            Activity from = screen;
            StubTestSupport.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
            Intent next = shadowOf(from).getNextStartedActivity();
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        Thread.sleep(1500); // the screen's first server answers
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen reached: " + screen.getClass().getName());
        Set<String> texts = new LinkedHashSet<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        for (String t : texts) System.out.println("  " + t);

        View root = screen.getWindow().getDecorView();
        int w = screen.getResources().getDisplayMetrics().widthPixels;
        int h = screen.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Texts of shown views; an empty field shows its hint. */
    private static void collectTexts(View v, Set<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText().length() == 0 && v instanceof EditText ? tv.getHint() : tv.getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
