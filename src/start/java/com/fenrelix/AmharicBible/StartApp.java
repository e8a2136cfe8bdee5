package com.fenrelix.AmharicBible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app in Robolectric, its host here, as a user starts it. It does the host's
 * part only: launches ControllerActivity, lets its database task run, brings up the MainActivity
 * it starts, saves a screenshot to target/start.png and prints the toolbar title and the first
 * verses shown. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Lets AsyncTasks and background threads finish while the main looper runs what they post. */
    public static void idle(long millis) {
        for (long step = 0; step < millis; step += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The controller of the MainActivity that start() opened, for the host's pause and resume. */
    public static ActivityController<MainActivity> controller;

    /** Starts the launcher and returns the MainActivity it opens, once its first chapter is shown. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ControllerActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        idle(1500);
        return main;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(MainActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The text of every TextView below the view, in layout order. */
    public static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void run() throws Exception {
        MainActivity main = start();
        File png = new File("target/start.png");
        screenshot(main, png);
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        System.out.println("Title: " + toolbar.getTitle() + " | " + toolbar.getSubtitle());
        String[] verses = texts(main.findViewById(R.id.recycler_view_main), new StringBuilder()).toString().split("\n");
        for (int i = 0; i < Math.min(8, verses.length); i++) {
            System.out.println(verses[i]);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
