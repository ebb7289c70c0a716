/*
 * Shows the flag, name and languages of the country chosen in CountriesActivity, found through the
 * static selected country index. Tapping a language stores its index. If both the selected country
 * code and locale code resolve, they are saved through GlobalValues. The activity then returns to
 * MainActivity with a flag saying whether a new pair was saved. As in CountriesActivity,
 * configAdapter runs from both onCreate and onResume and builds the list at most once.
 */
package com.talraren.prodotti;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.telrizo.talraren.RecyclerTouchListener;

public class LanguagesActivity extends AppCompatActivity {

    /**
     * The anonymous click listener uses this reference to build its Intent.
     */
    private Context mCtx = null;
    private RecyclerView rcyView;
    private LanguageListAdapter m_adapter;
    private ImageView imgFlag = null;
    private TextView txtCountry = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);

        mCtx = this;

        // Tasto Back
        ImageButton imgBack = findViewById(R.id.btnLanguagesBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //LogoFlag + Nome Country
        imgFlag = findViewById(R.id.imgFlagLanguageSettings);
        txtCountry = findViewById(R.id.txtCountryLanguageSettings);

        // RecycleView
        rcyView = findViewById(R.id.rcyViewLanguageList);
        // The header views and the RecyclerView are looked up above, because configAdapter uses
        // all three.
        configAdapter();
    }

    @Override
    protected void onResume() {
        configAdapter();
        super.onResume();
    }

    private void configAdapter() {
        // If the index does not resolve to a country, the header stays empty and the next onResume
        // tries again.
        if(m_adapter == null) {
            TalrarenAppData.VSetupCountry vsc = TalrarenAppData.getCountryForIndex(TalrarenAppData.getSelectedCountryIndex());
            if (vsc != null) {
                Bitmap flag = vsc.iconFlag();
                if(flag != null) {
                    imgFlag.setImageBitmap(flag);
                } else {
                    // Both branches set an image, so the header always shows a flag once a country
                    // is found.
                    imgFlag.setImageResource(R.mipmap.icon_flag);
                }
                txtCountry.setText(vsc.name());
                ArrayList<TalrarenAppData.VSetupLocale> locales = vsc.languages();
                // A country with no languages still fills the header but leaves m_adapter null.
                // Each onResume then refills the header and tries again.
                if (locales != null) {
                    m_adapter = new LanguageListAdapter(locales);
                    LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
                    rcyView.setLayoutManager(llm);
                    rcyView.setItemAnimator(new DefaultItemAnimator());
                    rcyView.setAdapter(m_adapter);

                    rcyView.addOnItemTouchListener(new RecyclerTouchListener(LanguagesActivity.this, rcyView,
                            new RecyclerTouchListener.ClickListener() {
                                @Override
                                public void onClick(View view, int position) {
                                    // reHome stays false when either code is null. MainActivity is
                                    // still started, but told nothing was saved.
                                    boolean reHome = false;
                                    // Position indexes the same locales list that the adapter
                                    // shows. The code lookups below depend on this stored index.
                                    TalrarenAppData.setSelectedLocaleIndex(position);
                                    String country = TalrarenAppData.getSelectedCountryCode();
                                    if(country != null) {
                                        String locale = TalrarenAppData.getSelectedLocaleCode();
                                        if(locale != null) {
                                            GlobalValues.setCountryAndLocale(mCtx, country, locale);
                                            reHome = true;
                                        }
                                    }

                                    // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above
                                    // MainActivity in the task, including this one and
                                    // CountriesActivity, if MainActivity is already running there.
                                    Intent intent = new Intent(mCtx, MainActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    Bundle bundle = new Bundle();
                                    // The reload_home extra is true only when a new country and
                                    // locale pair was passed to GlobalValues.
                                    bundle.putBoolean("reload_home", reHome);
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
