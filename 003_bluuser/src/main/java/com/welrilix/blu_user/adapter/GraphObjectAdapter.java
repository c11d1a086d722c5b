package com.welrilix.blu_user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu_user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists graph objects (groups, pages, posts) with their selection. The adapter works on the list it
 * is given, so sorting reorders that list in place; filtering goes by name.
 */
public class GraphObjectAdapter extends ArrayAdapter<GraphObject> {

    private List<GraphObject> graphObjects;

    public GraphObjectAdapter(Context context, List<GraphObject> graphObjects) {
        super(context, R.layout.list_item_graph_object, graphObjects);
        this.graphObjects = graphObjects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_graph_object, parent, false);

        GraphObject graphObject = getItem(position);

        CheckBox cbSelected = (CheckBox) convertView.findViewById(R.id.cb_selected);
        cbSelected.setText(graphObject.getName());
        cbSelected.setChecked(graphObject.isSelected());

        return convertView;
    }

    /**
     * The selected objects of the whole list, filtered out or not.
     */
    public List<GraphObject> getSelection() {
        List<GraphObject> selection = new ArrayList<>();
        for (int i = 0; i < graphObjects.size(); i++) {
            if (graphObjects.get(i).isSelected())
                selection.add(graphObjects.get(i));
        }
        return selection;
    }
}
