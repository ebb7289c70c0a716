/*
 * Walks through the settings screens. The settings activity shows the app's version text, the
 * stored country and language, and a sound switch whose state outlasts the activity. From
 * settings, the country list leads to a language list, and the chosen language is stored and opens
 * the home page for that country and language. setUp stores Italy and Italian with sound on, then
 * waits until every country's flag bitmap has loaded, because the list rows show those bitmaps.
 */
package com.talraren.prodotti;

import static com.telrizo.talraren.UiSteps.open;
import static com.telrizo.talraren.UiSteps.tapRow;
import static com.telrizo.talraren.UiSteps.until;
import static com.telrizo.talraren.UiSteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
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
public class OlderSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        SetupHost.start();
        GlobalValues.setPlaySound(context, true);
        GlobalValues.setCountryAndLocale(context, "IT", "it");
        // Reuses the start test's helper, which builds the home activity and returns once its
        // first post is made.
        main = OlderStartTest.startedHome();
        until(OlderStartTest::flagsLoaded);
    }

    /**
     * Both helpers cast the view they are given, so passing a view of another kind fails with
     * ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Bitmap shown(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void settingsShowVersionChoiceAndKeepTheSoundSwitch() {
        SettingsActivity settings = open(main, R.id.btnSettings, SettingsActivity.class);
        // Only the start of the info text is fixed, and the build date that follows is not
        // checked.
        assertTrue(text(settings.findViewById(R.id.txtInfo)).startsWith("Version: 2.1.5\nBuild version: 22\nBuild date: "));
        // The stored IT and it are shown as full country and language names.
        assertEquals("Italy / Italian", text(settings.findViewById(R.id.txtSelLangSettings)));
        ((Switch) settings.findViewById(R.id.swSoundSettings)).setChecked(false);

        // A second settings activity reads the switch back as off, which shows that the change was
        // stored and not just held by the first screen's view.
        SettingsActivity again = open(main, R.id.btnSettings, SettingsActivity.class);
        assertFalse(((Switch) again.findViewById(R.id.swSoundSettings)).isChecked());
    }

    @Test
    public void aCountryThenALanguageIsSavedAndItsHomeOpens() {
        SettingsActivity settings = open(main, R.id.btnSettings, SettingsActivity.class);
        CountriesActivity countries = open(settings, R.id.btnCountrySettings, CountriesActivity.class);
        RecyclerView list = countries.findViewById(R.id.rcyViewCountryList);
        // Row 1 of the list shows the country at index 1 of the app data, and Germany is at row 0.
        TalrarenAppData.VSetupCountry italy = TalrarenAppData.getCountryForIndex(1);
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Italia", text(row.findViewById(R.id.txtNameCoutryList)));
        // assertSame checks that the row shows the very bitmap object held in the app data.
        assertSame(italy.iconFlag(), shown(row.findViewById(R.id.imgFlagCountryList)));
        assertEquals("Deutschland", text(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.txtNameCoutryList)));

        // Tapping a row starts the languages activity. Building that activity from the recorded
        // intent shows that the intent carries the chosen country.
        tapRow(list, 1);
        Intent intent = shadowOf(countries).getNextStartedActivity();
        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class, intent).setup().get();
        assertSame(italy.iconFlag(), shown(languages.findViewById(R.id.imgFlagLanguageSettings)));
        assertEquals("Italia", text(languages.findViewById(R.id.txtCountryLanguageSettings)));
        RecyclerView codes = languages.findViewById(R.id.rcyViewLanguageList);
        // Each row shows a language code in capitals, IT first and then EN.
        assertEquals("IT", text(codes.getLayoutManager().findViewByPosition(0)));
        assertEquals("EN", text(codes.getLayoutManager().findViewByPosition(1)));

        // Picking EN stores country IT with the locale en in lower case and starts the home
        // activity. A home activity built from that intent posts the Italian site's English home
        // page.
        tapRow(codes, 1);
        Intent home = shadowOf(languages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("IT", GlobalValues.getCountry(context));
        assertEquals("en", GlobalValues.getLocale(context));
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals("https://www.vendor.example/it/en/", webView(reopened).getPostedUrl());
    }
}
