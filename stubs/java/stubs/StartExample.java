/*
 * The example: the host's part of a start, and no more. It starts the stand-in setup host,
 * launches the program's MainActivity as Android launches it (its launcher intent, under
 * Robolectric), lets the main looper run until the setup has arrived and the home page is posted,
 * and prints what the app did.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telrizo.talraren.MainActivity;
import com.telrizo.talraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SetupHost.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowPostingWebView webView = Shadow.extract(activity.findViewById(R.id.webView));
        long end = System.currentTimeMillis() + 20000;
        while (webView.getPostedUrl() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("posted home: " + webView.getPostedUrl());
        System.out.println("posted body: " + webView.getPostedBody());
        String[] names = {"home", "settings", "cart", "search field", "enter", "scan", "mic", "clear"};
        int[] ids = {R.id.btnHome, R.id.btnSettings, R.id.btnCart, R.id.edtSearch, R.id.btnEnter,
                R.id.btnScan, R.id.btnMic, R.id.btnClearText};
        for (int i = 0; i < ids.length; i++) {
            View view = activity.findViewById(ids[i]);
            System.out.println(names[i] + ": " + (view.isEnabled() ? "enabled" : "disabled"));
        }
        SetupHost.stop();
    }
}
