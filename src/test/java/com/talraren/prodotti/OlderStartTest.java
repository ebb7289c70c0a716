/*
 * Checks how the home activity starts. A stored or device country and language pick the posted
 * home page, and the setup's flags are fetched and saved as files only once across starts. A setup
 * reply that is not JSON, or a host that cannot be reached, shows the offline dialog. setUp clears
 * the stored choice, and tearDown restores the device locale and the host's default data, since
 * both are global and would carry into later tests. Two helpers here are reused by the settings
 * test.
 */
package com.talraren.prodotti;

import static com.telrizo.talraren.UiSteps.until;
import static com.telrizo.talraren.UiSteps.untilPosted;
import static com.telrizo.talraren.UiSteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.telrizo.talraren.MainActivityStartTest;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import stubs.SetupHost;

@RunWith(RobolectricTestRunner.class)
public class OlderStartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        SetupHost.start();
        // Null country and locale leave no stored choice, so each test sets one or relies on the
        // device locale.
        GlobalValues.setCountryAndLocale(context, null, null);
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
        SetupHost.serveFrom(null);
    }

    /**
     * Builds and sets up the home activity, then returns once its home page has been posted.
     */
    static MainActivity startedHome() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        untilPosted(activity);
        return activity;
    }

    /**
     * Returns true once every country in the loaded setup has a flag bitmap. With no countries it
     * returns true at once.
     */
    static boolean flagsLoaded() {
        for (TalrarenAppData.VSetupCountry country : TalrarenAppData.getData().setupData().countries()) {
            if (country.iconFlag() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts how often the stub host recorded the path on the site's host. This shows whether
     * repeated starts reuse saved flags.
     */
    private static int fetches(String path) {
        return Collections.frequency(SetupHost.requests(), "www.vendor.example" + path);
    }

    @Test
    public void postsTheStoredLanguageOfTheStoredCountryAndFetchesEachFlagOnce() throws Exception {
        GlobalValues.setCountryAndLocale(context, "IT", "en");
        MainActivity activity = startedHome();
        assertEquals("https://www.vendor.example/it/en/", webView(activity).getPostedUrl());
        // The app key is sent as the form body of the post.
        assertEquals("appkey=vendor-key", webView(activity).getPostedBody());
        until(OlderStartTest::flagsLoaded);
        // Flags are saved in the app's files folder, each under its country's name with a .png
        // extension.
        String filesDir = ReflectionHelpers.getStaticField(TalrarenAppData.class, "gAppFilesDir");
        assertTrue(new File(filesDir, "Italia.png").isFile());
        assertTrue(new File(filesDir, "Deutschland.png").isFile());

        // A second start must find the saved files, so each flag path has still been requested
        // only once in total.
        startedHome();
        until(OlderStartTest::flagsLoaded);
        assertEquals(1, fetches("/flags/it.png"));
        assertEquals(1, fetches("/flags/de.png"));
    }

    @Test
    public void withNoStoredChoiceTakesTheDeviceCountryAndLanguageElseItsFirst() throws Exception {
        // German in Germany gets a home page of its own. French in Italy gets the Italian home
        // page instead.
        Locale.setDefault(new Locale("de", "DE"));
        assertEquals("https://www.vendor.example/de/de/", webView(startedHome()).getPostedUrl());
        Locale.setDefault(new Locale("fr", "IT"));
        assertEquals("https://www.vendor.example/it/it/", webView(startedHome()).getPostedUrl());
    }

    @Test
    public void setupNotJsonOrUnreachableShowsOffline() throws Exception {
        MainActivityStartTest.serveSetup("www.vendor.example", "<html>Service unavailable</html>");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A reply that is not JSON ends in the offline dialog.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notJson = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.offline), Shadow.<ShadowAlertDialog>extract(notJson).getMessage().toString());

        // Once the host is stopped, the next start cannot reach it. Waiting for a dialog other
        // than the first shows that this failure raises a new offline dialog.
        SetupHost.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != notJson);
        assertEquals(context.getString(R.string.offline), Shadow.<ShadowAlertDialog>extract(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
