/*
 * Turns each Alarm into a row with its name, action text, next time and recurrence label, and
 * tints the row when the alarm is selected.
 */
package com.welrilix.blu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrilix.blu.R;
import com.welrilix.blu.scheduler.Alarm;
import com.welrilix.blu.scheduler.Recurrence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of schedules: name, action, next time and recurrence. Filters by name (Alarm.toString).
 */
public class AlarmsAdapter extends ArrayAdapter<Alarm> {

    public AlarmsAdapter(Context context, List<Alarm> alarms) {
        super(context, R.layout.row_alarm, alarms);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every text and the background are set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_alarm, parent, false);
        }

        // The time row shows CANCELLED for a cancelled alarm. Otherwise it reads the stored
        // timestamp as milliseconds and formats it in the device locale as day, short month and
        // year, then 24-hour time. A Recurrence is built from the stored option only to get its
        // display label.
        Alarm alarm = getItem(position);

        ((TextView) convertView.findViewById(R.id.tv_name)).setText(alarm.getName());
        ((TextView) convertView.findViewById(R.id.tv_action)).setText(alarm.getActionString());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(alarm.isCancelled() ? "CANCELLED" :
                new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(alarm.getTimestamp())));
        ((TextView) convertView.findViewById(R.id.tv_recurrence)).setText(new Recurrence(alarm.getRecurrenceOption()).getDisplayString());

        // Unselected rows are set back to transparent; otherwise a recycled row could keep another
        // alarm's highlight.
        convertView.setBackgroundResource(alarm.isSelected() ? R.color.accent_light : android.R.color.transparent);

        return convertView;
    }
}
