/*
 * Binds each locale to a single-text row that shows its code in upper case. The caller's list is
 * kept without copying, and a null list gives zero rows.
 */
package com.talraren.prodotti;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class LanguageListAdapter extends RecyclerView.Adapter {
    private List<TalrarenAppData.VSetupLocale> m_list = null;

    public LanguageListAdapter(List<TalrarenAppData.VSetupLocale> items) {
        this.m_list = items;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.language_list_row, parent, false);

        return new LanguageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (m_list != null) {
            LanguageViewHolder lvh = (LanguageViewHolder)holder;
            TalrarenAppData.VSetupLocale vsc = m_list.get(position);
            String code = vsc.code();
            // A null code is passed to setText unchanged. Otherwise it is upper-cased using the
            // device's default locale.
            if(code != null) {
                code  = code.toUpperCase();
            }
            lvh.m_name.setText(code);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so the guard in onBindViewHolder is not normally reached.
        return m_list != null ? m_list.size() : 0;
    }

    private class LanguageViewHolder extends RecyclerView.ViewHolder {
        private TextView m_name;

        private LanguageViewHolder(View itemView) {
            super(itemView);
            m_name = itemView.findViewById(R.id.txtNameLanguageList);
        }
    }
}
