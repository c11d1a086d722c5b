package com.welrilix.blu_user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.helper.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the logs of posts and comments with their selection: where each went and its Facebook id,
 * or why it failed.
 */
public class LogAdapter extends ArrayAdapter<Log> {

    private List<Log> logs;

    public LogAdapter(Context context, List<Log> logs) {
        super(context, R.layout.list_item_log, logs);
        this.logs = logs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_log, parent, false);

        Log log = getItem(position);

        CheckBox cbSelected = (CheckBox) convertView.findViewById(R.id.cb_selected);
        cbSelected.setText(log.getGraphObjectName());
        cbSelected.setChecked(log.isSelected());

        TextView tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
        // The status shows "deleted" first, else the Facebook post id, else the error text, which
        // is the one a failed log shows.
        tvStatus.setText(log.isDeleted() ? "deleted" : (log.getFacebookPostId() != null ? log.getFacebookPostId() : log.getError()));

        return convertView;
    }

    /**
     * The selected logs, as the graph objects (posts) they stand for.
     */
    public List<GraphObject> getSelection() {
        List<GraphObject> selection = new ArrayList<>();
        // logs stays the constructor's list even while ArrayAdapter's own filter shows fewer rows,
        // so rows hidden by a search still count.
        for (int i = 0; i < logs.size(); i++) {
            // Each Log is itself a GraphObject, so selected rows are returned as they are and keep
            // sharing their selection flag.
            if (logs.get(i).isSelected())
                selection.add(logs.get(i));
        }
        return selection;
    }
}
