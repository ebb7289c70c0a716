/*
 * Binds each country to a row that shows its name and flag. The constructor keeps the caller's
 * list without copying it, so the list's size and contents are read each time rows are counted or
 * bound.
 */
package com.talraren.prodotti;

import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CountryListAdapter extends RecyclerView.Adapter {
    private List<TalrarenAppData.VSetupCountry> m_list = null;

    public CountryListAdapter(List<TalrarenAppData.VSetupCountry> items) {
        this.m_list = items;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.coutry_list_row, parent, false);

        return new CountryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // When the list is null, getItemCount returns 0, so this branch only covers binding
        // against a list that has since become null.
        if (m_list != null) {
            CountryViewHolder cvh = (CountryViewHolder)holder;
            TalrarenAppData.VSetupCountry vsc = m_list.get(position);
            cvh.m_name.setText(vsc.name());
            Bitmap flag = vsc.iconFlag();
            // Both branches set an image, so a recycled row never keeps the previous country's
            // flag.
            if(flag != null) {
                cvh.m_flag.setImageBitmap(flag);
            } else {
                cvh.m_flag.setImageResource(R.mipmap.icon_flag);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list instead of throwing.
        return m_list != null ? m_list.size() : 0;
    }

    private class CountryViewHolder extends RecyclerView.ViewHolder {
        private TextView m_name;
        private ImageView m_flag;

        private CountryViewHolder(View itemView) {
            super(itemView);
            m_name = itemView.findViewById(R.id.txtNameCoutryList);
            m_flag = itemView.findViewById(R.id.imgFlagCountryList);
        }
    }
}
