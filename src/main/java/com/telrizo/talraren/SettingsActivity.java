/*
 * Shows the settings screen with a sound switch, a language label, a country button and a version
 * text block. Toggling the switch writes the new state through GlobalValues. Both the label and
 * the button open CountriesActivity. The version name, version code and last update date come from
 * PackageManager. onCreate wires the listeners and fills the version text once, while onResume
 * reloads the switch and label each time the screen comes back to the front.
 */
package com.telrizo.talraren;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    private Context mCtx = null;
    private Switch swSound = null;
    private TextView txtLang = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        this.mCtx = this;
        this.findViewById(R.id.btnSettingsBack).setOnClickListener(v -> this.finish());
        this.findViewById(R.id.btnCountrySettings)
                .setOnClickListener(v -> this.startActivity(new Intent(this.mCtx, CountriesActivity.class)));
        this.txtLang = this.findViewById(R.id.txtSelLangSettings);
        this.txtLang.setOnClickListener(v -> this.startActivity(new Intent(this.mCtx, CountriesActivity.class)));

        this.swSound = this.findViewById(R.id.swSoundSettings);
        // Every toggle is saved at once through GlobalValues; nothing else on this screen stores
        // the sound setting.
        this.swSound.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            GlobalValues.setPlaySound(this.mCtx, isChecked);
        });

        PackageManager pm = this.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(),PackageManager.GET_ACTIVITIES);
                if (pInfo != null) {
                    String sInfo = "Version: " + pInfo.versionName;
                    sInfo += "\nBuild version: " + pInfo.versionCode;
                    String sLDate = null;
                    // Date formatting has its own try block, so a failure here drops only the date
                    // line while the version lines are still shown.
                    try {
                        // lastUpdateTime is the install or last update time in milliseconds, and
                        // that is what appears as the build date.
                        Date dt = new Date(pInfo.lastUpdateTime);
                        java.text.DateFormat df = DateFormat.getDateFormat(this);
                        sLDate = "Build date: " + df.format(dt);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (sLDate != null) {
                        sInfo += "\n" + sLDate;
                    }
                    ((TextView) this.findViewById(R.id.txtInfo)).setText(sInfo);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        // Reloaded here rather than in onCreate so that a choice made in CountriesActivity appears
        // on return without recreating the activity.
        this.swSound.setChecked(GlobalValues.getPlaySound(this));
        this.txtLang.setText(this.retrieveSelectedLanguageString());
        super.onResume();
    }

    /**
     * A stored country and locale pair wins. Otherwise the selection in TalrarenAppData is used, and
     * failing that the device default locale.
     */
    private String retrieveSelectedLanguageString() {
        String sCountry = GlobalValues.getCountry(this);
        String sLoc = GlobalValues.getLocale(this);
        if (sCountry != null && sLoc != null) {
            // There is a selected language in settings already
            Locale loc = new Locale(sLoc, sCountry);
            // An unrecognised country code gives an empty display name. In that case a country
            // name stored during selection is returned, or, if that is empty, only the language
            // name.
            if (loc.getDisplayCountry().isEmpty()) {
                // Country display name is empty, so try to get country name
                // saved in settings during country selection
                String sC = GlobalValues.getCountryName(this);
                return sC.isEmpty() ? loc.getDisplayLanguage() : sC;
            } else {
                // For example, locale "en" with country "US" gives "United States / English" when
                // the device language is English.
                return loc.getDisplayCountry() + " / " + loc.getDisplayLanguage();
            }
        } else {
            sCountry = TalrarenAppData.getSelectedCountryCode();
            sLoc = TalrarenAppData.getSelectedLocaleCode();
            Locale loc = Locale.getDefault();
            String sDefCountry = loc.getCountry();
            String sDefLocale = loc.getLanguage();
            // An empty locale code counts as missing, but an empty country code alone is kept. For
            // example, "en" with "" gives " / English".
            if (sCountry == null || sLoc == null || sLoc.isEmpty()) {
                sCountry = sDefCountry;
                sLoc = sDefLocale;
            }
            Locale clocale = new Locale(sLoc, sCountry);
            return clocale.getDisplayCountry() + " / " + clocale.getDisplayLanguage();
        }
    }
}
