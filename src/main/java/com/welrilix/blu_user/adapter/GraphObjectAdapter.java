package com.welrilix.blu_user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;

import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu_user.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists graph objects (groups, pages, posts) with their selection. The adapter works on the list it
 * is given: sorting reorders that list in place, and a search by name narrows that very list, so
 * its callers' positions match the rows shown; clearing the search gives the list back whole.
 */
public class GraphObjectAdapter extends ArrayAdapter<GraphObject> {

    /**
     * This is the same list object given to super. A search clears and refills it in place, so
     * ArrayAdapter shows the narrowed rows without a new adapter.
     */
    private List<GraphObject> graphObjects;

    // the whole list while a search narrows graphObjects, null otherwise
    private List<GraphObject> allGraphObjects;

    private Filter filter;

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
     * The whole list, filtered out or not.
     */
    public List<GraphObject> getAllGraphObjects() {
        return allGraphObjects != null ? allGraphObjects : graphObjects;
    }

    /**
     * The selected objects of the whole list, filtered out or not.
     */
    public List<GraphObject> getSelection() {
        List<GraphObject> all = getAllGraphObjects();
        List<GraphObject> selection = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).isSelected())
                selection.add(all.get(i));
        }
        return selection;
    }

    @Override
    public void sort(Comparator<? super GraphObject> comparator) {
        // The backup is sorted too, so clearing the search gives the rows back in the sorted order
        // rather than the old one.
        if (allGraphObjects != null) Collections.sort(allGraphObjects, comparator);
        super.sort(comparator);
    }

    /**
     * Keeps the objects whose name, or a word of it, starts with the search; an empty search
     * gives the whole list back.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Nothing is done on the worker thread. All the work is in publishResults, which
                // runs on the UI thread, where the shown list may be changed.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the first search copies the whole list. Later searches filter from that
                // copy, never from the already narrowed list.
                if (allGraphObjects == null) allGraphObjects = new ArrayList<>(graphObjects);
                graphObjects.clear();
                String key = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                for (GraphObject graphObject : allGraphObjects) {
                    String name = graphObject.getName().toLowerCase(Locale.getDefault());
                    // An empty key matches every name. For example, "ca" keeps "Cars for sale" and
                    // "Used cars" but not "Scar".
                    if (name.startsWith(key) || name.contains(" " + key))
                        graphObjects.add(graphObject);
                }
                // An empty search has refilled every row, so the backup is dropped and
                // getAllGraphObjects falls back to graphObjects.
                if (key.length() == 0) allGraphObjects = null;
                notifyDataSetChanged();
            }
        };
        return filter;
    }
}
