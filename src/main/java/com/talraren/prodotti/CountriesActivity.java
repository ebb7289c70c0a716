/*
 * Lists the countries from the setup data. Tapping a row stores its position as the selected
 * country index and opens LanguagesActivity, and the back button just finishes. configAdapter runs
 * from both onCreate and onResume. If the data was missing at creation, the list is attached on a
 * later resume. The null check on m_adapter keeps the setup from running twice.
 */
package com.talraren.prodotti;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import com.telrizo.talraren.RecyclerTouchListener;

public class CountriesActivity extends AppCompatActivity {

    private Context mCtx = null;
    private RecyclerView rcyView;
    private CountryListAdapter m_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries);

        // The anonymous click listener uses this reference to build its Intent.
        mCtx = this;

        // Tasto Back
        ImageButton imgBack = findViewById(R.id.btnCountriesBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // RecycleView
        rcyView = findViewById(R.id.rcyViewCountryList);
        configAdapter();
    }

    @Override
    protected void onResume() {
        // The list is built, or retried, before the activity finishes resuming.
        configAdapter();
        super.onResume();
    }

    private void configAdapter() {
        // The adapter is built only once. If the data, setupData or the countries list is null,
        // nothing is attached, and the next onResume tries again.
        if(m_adapter == null) {
            TalrarenAppData data = TalrarenAppData.getData();
            if (data != null) {
                TalrarenAppData.VSetupData setupData = data.setupData();
                if (setupData != null) {
                    ArrayList<TalrarenAppData.VSetupCountry> countries = setupData.countries();
                    if (countries != null) {
                        m_adapter = new CountryListAdapter(countries);
                        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
                        rcyView.setLayoutManager(llm);
                        rcyView.setItemAnimator(new DefaultItemAnimator());
                        rcyView.setAdapter(m_adapter);

                        // The touch listener is added only on the first successful build. Adding
                        // it again on each resume would fire several handlers for every tap.
                        rcyView.addOnItemTouchListener(new RecyclerTouchListener(CountriesActivity.this, rcyView,
                                new RecyclerTouchListener.ClickListener() {
                                    @Override
                                    public void onClick(View view, int position) {
                                        // Position is an index into the same countries list that
                                        // the adapter shows. It is stored statically so
                                        // LanguagesActivity can look up the country.
                                        TalrarenAppData.setSelectedCountryIndex(position);
                                        startActivity(new Intent(mCtx, LanguagesActivity.class));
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
