/*
 * Checks the settings screen and the country choice under Robolectric. Each test starts the local
 * HTTPS setup server, turns sound on and stores a country through GlobalValues. It then launches
 * MainActivity until its home page is posted and opens SettingsActivity, and from there
 * CountriesActivity, through UiSteps.open, which presses the button, asserts which activity it
 * started and sets that activity up. The tests cover the version text, the country and language
 * label, that the sound switch is kept in shared preferences, and that picking a country saves its
 * code, locale and name and posts the matching home URL.
 */
package com.telrizo.talraren;

import static com.telrizo.talraren.UiSteps.launchedHome;
import static com.telrizo.talraren.UiSteps.open;
import static com.telrizo.talraren.UiSteps.tapRow;
import static com.telrizo.talraren.UiSteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SetupHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SetupHost.start();
        // Starting from sound on lets the switch test prove that the off state was saved.
        GlobalValues.setPlaySound(context, true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowVersionChoiceAndKeepTheSoundSwitch() throws Exception {
        GlobalValues.setCountryAndLocale(context, "DE", "de", "Deutschland");
        MainActivity main = launchedHome(context);
        SettingsActivity settings = open(main, R.id.btnSettings, SettingsActivity.class);

        // Only the prefix is compared; the build date that follows is left unchecked.
        assertTrue(text(settings, R.id.txtInfo).startsWith("Version: 2.1.5\nBuild version: 22\nBuild date: "));
        // With a country code set, the label is built in English from code and locale ("Germany /
        // German"), not from the saved name "Deutschland".
        assertEquals("Germany / German", text(settings, R.id.txtSelLangSettings));
        ((Switch) settings.findViewById(R.id.swSoundSettings)).setChecked(false);
        settings.findViewById(R.id.btnSettingsBack).performClick();
        assertTrue(settings.isFinishing());

        SettingsActivity again = open(main, R.id.btnSettings, SettingsActivity.class);
        assertFalse(((Switch) again.findViewById(R.id.swSoundSettings)).isChecked());
        // Reads the "sounds" key with a default of true, so false can only come from a value the
        // switch stored.
        assertFalse(context.getSharedPreferences("talraren.prefs", Context.MODE_PRIVATE).getBoolean("sounds", true));
    }

    @Test
    public void aCountryWithNoCodeShowsItsSavedName() throws Exception {
        // With an empty country code, the label falls back to the saved name instead.
        GlobalValues.setCountryAndLocale(context, "", "en", "International");
        SettingsActivity settings = open(launchedHome(context), R.id.btnSettings, SettingsActivity.class);
        assertEquals("International", text(settings, R.id.txtSelLangSettings));
    }

    @Test
    public void choosingACountrySavesItAndOpensItsHome() throws Exception {
        GlobalValues.setCountryAndLocale(context, "IT", "it", "Italia");
        MainActivity main = launchedHome(context);
        SettingsActivity settings = open(main, R.id.btnSettings, SettingsActivity.class);
        CountriesActivity countries = open(settings, R.id.btnCountrySettings, CountriesActivity.class);

        RecyclerView list = countries.findViewById(R.id.rcyViewCountryList);
        // Three countries are expected, listed in the order checked below.
        assertEquals(3, list.getAdapter().getItemCount());
        String[] names = {"Deutschland", "International", "Italia"};
        for (int i = 0; i < names.length; i++) {
            // findViewByPosition finds only rows that are laid out, so all three rows must be on
            // screen after setup.
            TextView name = list.getLayoutManager().findViewByPosition(i).findViewById(R.id.txtNameCoutryList);
            assertEquals(names[i], name.getText().toString());
        }

        // Taps the centre of row 0 ("Deutschland") with a down and an up event. That starts
        // MainActivity and saves DE, de and Deutschland.
        tapRow(list, 0);
        Intent home = shadowOf(countries).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("DE", GlobalValues.getCountry(context));
        assertEquals("de", GlobalValues.getLocale(context));
        assertEquals("Deutschland", GlobalValues.getCountryName(context));

        // The home URL built from the new choice has both lower-cased codes in its path, here
        // /de/de/.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals("https://www.setup-host.example/de/de/", webView(reopened).getPostedUrl());
    }
}
