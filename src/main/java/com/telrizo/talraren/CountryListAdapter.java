/*
 * Binds a list of setup countries to RecyclerView rows, showing each country's name in a row
 * inflated from coutry_list_row. The constructor keeps the list reference it is given rather than
 * a copy.
 */
package com.telrizo.talraren;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CountryListAdapter extends RecyclerView.Adapter{
    private final List<TalrarenAppData.VSetupCountry> m_list;

    public CountryListAdapter(List<TalrarenAppData.VSetupCountry> l) {
        m_list = l;
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.coutry_list_row, parent, false);
        return new CountryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // getItemCount reports zero for a null list, so binding does not normally happen then. The
        // cast holds because onCreateViewHolder creates every holder.
        if(m_list != null){
            CountryViewHolder h = (CountryViewHolder) holder;
            TalrarenAppData.VSetupCountry country = m_list.get(position);
            h.m_name.setText(country.name());
        }
    }

    @Override
    public int getItemCount() {
        return m_list != null ? m_list.size(): 0;
    }

    private static class CountryViewHolder extends RecyclerView.ViewHolder{
        private final TextView m_name;

        private CountryViewHolder(@NonNull View v) {
            super(v);
            m_name = v.findViewById(R.id.txtNameCoutryList);
        }
    }
}
