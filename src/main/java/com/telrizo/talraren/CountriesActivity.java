/*
 * Lists countries from the shared setup data and applies the one tapped. The adapter is built once
 * from TalrarenAppData, and a touch listener records the tapped position as both the selected
 * country index and the selected locale index. It then saves the resulting codes through
 * GlobalValues and returns to MainActivity with a flag saying whether the home screen should
 * reload.
 */
package com.telrizo.talraren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CountriesActivity extends AppCompatActivity {
    private RecyclerView rcyView;
    /**
     * Holds the activity itself so the anonymous click listener can pass it as a Context.
     */
    private Context mCtx = null;
    private CountryListAdapter m_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries);
        mCtx = this;
        findViewById(R.id.btnCountriesBack).setOnClickListener(l -> finish());
        rcyView = findViewById(R.id.rcyViewCountryList);
        configAdapter();
    }

    @Override
    protected void onResume() {
        // configAdapter runs in onCreate and again on each resume. Its null check on m_adapter
        // makes later calls do nothing once an adapter exists, so a resume only retries the setup
        // when the setup data was missing earlier.
        configAdapter();
        super.onResume();
    }

    private void configAdapter() {
        if (m_adapter == null) {
            final TalrarenAppData data = TalrarenAppData.getData();
            if (data != null) {
                TalrarenAppData.VSetupData setupData = data.setupData();
                if (setupData != null) {
                    final ArrayList<TalrarenAppData.VSetupCountry> l = setupData.countries();
                    if (l != null) {
                        m_adapter = new CountryListAdapter(l);
                        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                        rcyView.setLayoutManager(mLayoutManager);
                        rcyView.setItemAnimator(new DefaultItemAnimator());
                        rcyView.setAdapter(m_adapter);
                        rcyView.addOnItemTouchListener(new RecyclerTouchListener(this, rcyView, new RecyclerTouchListener.ClickListener() {
                            @Override
                            public void onClick(View view, int position) {
                                TalrarenAppData.setSelectedCountryIndex(position);
                                // The same position sets both indexes, which ties the locale
                                // chosen to the row of the tapped country.
                                TalrarenAppData.setSelectedLocaleIndex(position);
                                String country, locale;
                                boolean reloadHome = false;
                                country = TalrarenAppData.getSelectedCountryCode();
                                // reloadHome becomes true only when both codes are non-null and
                                // have been saved; otherwise MainActivity is started with
                                // reload_home false.
                                if (country != null) {
                                    locale = TalrarenAppData.getSelectedLocaleCode();
                                    if (locale != null) {
                                        GlobalValues.setCountryAndLocale(mCtx, country, locale, TalrarenAppData.getSelectedCountryName());
                                        reloadHome = true;
                                    }
                                }
                                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the
                                // task to the front and finishes the activities above it,
                                // including this one.
                                Intent intent = new Intent(mCtx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("reload_home", reloadHome);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }

                            @Override
                            public void onLongClick(View view, int position) {
                            }
                        }));
                        m_adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
