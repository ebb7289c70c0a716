/*
 * Settings screen with three parts: a sound switch stored through GlobalValues, the chosen country
 * and language, and the app's version details. The country button and the language line both open
 * CountriesActivity. onResume rereads the stored sound flag and the country and language each time
 * the screen comes back to the front, so a choice made there shows on return. The version text is
 * filled once, during onCreate.
 */
package com.talraren.prodotti;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Set in onCreate, so the anonymous listeners below, where this means the listener, can pass
	 * the activity as a Context.
	 */
	private Context mCtx = null;
	/**
	 * Both views are found in onCreate and refreshed in onResume, which always runs after it.
	 */
	private Switch swSound = null;
	private TextView txtLang = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		mCtx = this;

        ImageButton btnBack = findViewById(R.id.btnSettingsBack);
        // Only closes the screen; each setting is written as it changes, so nothing is saved here.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        Button btnCountry = findViewById(R.id.btnCountrySettings);
		btnCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cintent = new Intent(mCtx, CountriesActivity.class);
				startActivity(cintent);
			}
		});

		txtLang = this.findViewById(R.id.txtSelLangSettings);
		// The language line can be tapped too, and leads to the same screen as the country button.
		txtLang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cintent = new Intent(mCtx, CountriesActivity.class);
				startActivity(cintent);
			}
		});

		swSound = this.findViewById(R.id.swSoundSettings);
		// Any change in state is stored at once, including one caused by setChecked in onResume.
		swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GlobalValues.setPlaySound(mCtx, isChecked);
			}
		});

        getVersion();
	}

	@Override
	protected void onResume() {
        // If this changes the switch, the listener above fires and stores the value just read back
        // again.
        swSound.setChecked(GlobalValues.getPlaySound(this));
        txtLang.setText(retrieveSelectedLanguageString());
		super.onResume();
	}

	/**
	 * Uses the country and locale stored in GlobalValues first, then the TalrarenAppData selection,
	 * then the device default. Names are shown in the device language; for example, "it" and "IT"
	 * become "Italy / Italian" on an English device.
	 */
	private String retrieveSelectedLanguageString() {

        String out;

        String ctry = GlobalValues.getCountry(this);
        String lang = GlobalValues.getLocale(this);
        // Only null is tested here, so an empty code from GlobalValues is still used.
        if ((ctry != null) && (lang != null)) {
            Locale cnd = new Locale(lang, ctry);
            out = cnd.getDisplayCountry() + " / " + cnd.getDisplayLanguage();
            return out;
        }

		String selCtry = TalrarenAppData.getSelectedCountryCode();
		String selLang = TalrarenAppData.getSelectedLocaleCode();
		Locale dloc = Locale.getDefault();
		String dctry = dloc.getCountry();
		String dlang = dloc.getLanguage();

		// If either code is missing or empty, both come from the device, so a saved country is
		// never paired with the device language; selCtry "IT" with selLang "" gives the device's
		// own pair.
		if ((selCtry == null) || selCtry.isEmpty() || (selLang == null) || selLang.isEmpty()) {
            selCtry = dctry;
            selLang = dlang;
		}

		Locale cl = new Locale(selLang, selCtry);
		out = cl.getDisplayCountry() + " / " + cl.getDisplayLanguage();
		return out;
	}

	private void getVersion() {

        PackageManager pm = this.getPackageManager();
        if (pm != null) {
            try {
                // GET_ACTIVITIES only adds activity entries; the version fields are filled either
                // way.
                PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (pInfo != null) {
                    String ver = "Version: " + pInfo.versionName;
                    String ver2 = "Build version: " + String.valueOf(pInfo.versionCode);
                    String ver3 = null;
                    try {
                        // lastUpdateTime is the install or last update time in milliseconds, shown
                        // in the user's short date format.
                        Date dt = new Date(pInfo.lastUpdateTime);
                        ver3 = android.text.format.DateFormat.getDateFormat(this).format(dt);
                        ver3 = "Build date: " + ver3;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ver3 = null;
                    }

                    // Gives two lines, "Version: …" and "Build version: …", and a third line with
                    // the date only when formatting it worked.
                    String msg = ver + "\n" + ver2 + (ver3 != null ? "\n" + ver3 : "");
                    TextView txtVers = this.findViewById(R.id.txtInfo);
                    txtVers.setText(msg);
                }
            } catch (Exception e) {
                // If the package lookup fails, the info view keeps its layout text.
                e.printStackTrace();
            }
        }
    }
}
