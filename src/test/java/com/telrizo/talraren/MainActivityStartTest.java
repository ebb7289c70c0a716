/*
 * Checks the home activity's start-up against the stub setup host. The stored country and
 * language, or else the device language, choose the posted home page. The setup's override and
 * header flags decide which page is posted and which header controls are enabled. A setup reply
 * that is not JSON, or a host that cannot be reached, leaves an offline dialog until a later
 * resume fetches again. setUp clears the stored choice, and tearDown restores the device locale
 * and points the host back at its default data, since both are global. serveSetup lets a test
 * replace the setup reply.
 */
package com.telrizo.talraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.telrizo.talraren.UiSteps.launch;
import static com.telrizo.talraren.UiSteps.launchedHome;
import static com.telrizo.talraren.UiSteps.webView;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import stubs.SetupHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        SetupHost.start();
        // Four nulls store no country, language or country name.
        GlobalValues.setCountryAndLocale(context, null, null, null);
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
        SetupHost.serveFrom(null);
    }

    /** Serves the text in place of the setup, from a folder laid out as stubs/data. */
    public static void serveSetup(String host, String text) throws Exception {
        // Each call makes a fresh temporary folder, so a reply written by one test cannot mix with
        // files from another.
        Path data = Files.createTempDirectory("setup");
        // The reply is written under the host name at the it/it setup path, the path the setup is
        // read from in these tests, even when another country is stored.
        Path served = data.resolve(host + "/it/it/service/app/app-setup");
        Files.createDirectories(served.getParent());
        Files.write(served, text.getBytes(StandardCharsets.UTF_8));
        SetupHost.serveFrom(data);
    }

    @Test
    public void postsTheKeyToTheStoredCountryHomeAndEnablesTheHeader() throws Exception {
        // With Germany and German stored, the German home page is posted with the app key as its
        // body.
        GlobalValues.setCountryAndLocale(context, "DE", "de", "Deutschland");
        MainActivity activity = launchedHome(context);

        assertEquals("https://www.setup-host.example/de/de/", webView(activity).getPostedUrl());
        assertEquals("appkey=stand-in-key", webView(activity).getPostedBody());
        // Every header control listed, including the search field, is enabled once the setup's
        // header allows it.
        for (int id : new int[] {R.id.btnHome, R.id.btnSettings, R.id.btnCart, R.id.btnEnter,
                R.id.btnScan, R.id.btnMic, R.id.btnClearText, R.id.edtSearch}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void withNoStoredChoiceTakesTheDeviceLanguageThenTheDefault() throws Exception {
        // An English device gets the international English home page, and a French device gets the
        // Italian one.
        Locale.setDefault(Locale.US);
        assertEquals("https://www.setup-host.example/int/en/", webView(launchedHome(context)).getPostedUrl());

        Locale.setDefault(Locale.FRANCE);
        assertEquals("https://www.setup-host.example/it/it/", webView(launchedHome(context)).getPostedUrl());
    }

    @Test
    public void anActiveOverrideWinsAndInactiveSearchAndCartStayDisabled() throws Exception {
        // Starts from the default setup in stubs/data, so only the fields changed below differ
        // from a normal start.
        Path setup = Paths.get("stubs/data/www.setup-host.example/it/it/service/app/app-setup");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(setup), StandardCharsets.UTF_8));
        // An active override replaces the home page with the override's own page. The inactive
        // search and cart disable the cart, enter, scan and mic buttons and the field, while home
        // and settings stay enabled.
        json.getJSONObject("override").put("active", true);
        json.getJSONObject("header").getJSONObject("search").put("active", false);
        json.getJSONObject("header").getJSONObject("cart").put("active", false);
        serveSetup("www.setup-host.example", json.toString());
        GlobalValues.setCountryAndLocale(context, "DE", "de", "Deutschland");

        MainActivity activity = launchedHome(context);
        assertEquals("https://www.setup-host.example/maintenance/", webView(activity).getPostedUrl());
        assertTrue(activity.findViewById(R.id.btnHome).isEnabled());
        assertTrue(activity.findViewById(R.id.btnSettings).isEnabled());
        for (int id : new int[] {R.id.btnCart, R.id.btnEnter, R.id.btnScan, R.id.btnMic, R.id.edtSearch}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void setupNotJsonOrUnreachableShowsOfflineAndTheNextResumeFetchesAgain() throws Exception {
        // Text that is not JSON brings up the offline dialog, posts nothing and leaves home
        // disabled.
        serveSetup("www.setup-host.example", "<html>Service unavailable</html>");
        ActivityController<MainActivity> controller = launch(context);
        MainActivity activity = controller.get();
        UiSteps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.offline), Shadow.<ShadowAlertDialog>extract(dialog).getMessage().toString());
        assertNull(webView(activity).getPostedUrl());
        assertFalse(activity.findViewById(R.id.btnHome).isEnabled());

        // Resetting the data and stopping the host makes the next fetch fail to connect. Pausing
        // then resuming fetches again and raises a new offline dialog.
        SetupHost.serveFrom(null);
        SetupHost.stop();
        controller.pause().resume();
        UiSteps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals(context.getString(R.string.offline), Shadow.<ShadowAlertDialog>extract(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the host started again, the next resume fetches the setup and posts the home page.
        // With no stored choice, that is the international English home.
        SetupHost.start();
        controller.pause().resume();
        UiSteps.untilPosted(activity);
        assertEquals("https://www.setup-host.example/int/en/", webView(activity).getPostedUrl());
    }
}
