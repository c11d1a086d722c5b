/*
 * Binds each Settings entry to a row with a title and a summary. A row shows its section header
 * only where its section begins, so headers take no list positions of their own.
 */
package com.welrilix.blu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrilix.blu.R;
import com.welrilix.blu.helper.Settings;

import java.util.List;

/**
 * Rows of settings, each section's header shown above its first row.
 */
public class SettingsAdapter extends ArrayAdapter<Settings> {

    public SettingsAdapter(Context context, List<Settings> settings) {
        super(context, R.layout.row_settings, settings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_settings, parent, false);
        }

        // The header is visible on row 0 and on any row whose section id differs from the row
        // above. With ids A, A, B, rows 0 and 2 show it and row 1 hides it. Text and visibility
        // are set on every call because rows are recycled.
        TextView tvHeader = (TextView) convertView.findViewById(R.id.tv_header);
        tvHeader.setText(Settings.getSectionHeader(position));
        tvHeader.setVisibility(position == 0 || !Settings.getSectionHeaderId(position).equals(Settings.getSectionHeaderId(position - 1))
                ? View.VISIBLE : View.GONE);

        ((TextView) convertView.findViewById(R.id.tv_title)).setText(getItem(position).getTitle());
        ((TextView) convertView.findViewById(R.id.tv_summary)).setText(getItem(position).getSummary());

        return convertView;
    }
}
