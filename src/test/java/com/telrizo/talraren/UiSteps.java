package com.telrizo.talraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ShadowPostingWebView;

/** What a user and the phone do between the app's steps. */
public final class UiSteps {

    /** Runs the main looper until what the app does on its own threads has arrived. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the program's MainActivity as the launcher starts it. */
    public static ActivityController<MainActivity> launch(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Starts the program and waits until it has posted its home page. */
    public static MainActivity launchedHome(Context context) throws InterruptedException {
        MainActivity activity = launch(context).get();
        untilPosted(activity);
        return activity;
    }

    /** Runs the main looper until the activity has posted its home page. */
    public static void untilPosted(Activity activity) throws InterruptedException {
        until(() -> webView(activity).getPostedUrl() != null);
    }

    public static ShadowPostingWebView webView(Activity activity) {
        return Shadow.extract(activity.findViewById(R.id.webView));
    }

    /** The page follows a link: WebView hands it to the client that the activity set. */
    public static boolean follow(Activity activity, String url) {
        WebView page = activity.findViewById(R.id.webView);
        boolean taken = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return taken;
    }

    public static String lastScript(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Presses a button and starts the activity that it asked for, as Android would. */
    public static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the row of a laid out list with a finger: down, then up. */
    public static void tapRow(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
