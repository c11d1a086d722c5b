/*
 * Holds two lists: userList with every account given, and shownList with the ones the current
 * filter keeps; both start as the same list. The list view reads only shownList, through getCount,
 * getItem and getView. Filtering searches a copy of userList and swaps in a new shownList. sort
 * orders userList and, when shownList is a separate list, that one too, so the order holds whether
 * or not a filter is active.
 */
package com.welrilix.blu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.welrilix.blu.R;
import com.welrilix.blu.helper.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the accounts of a subscription, each with its state and expiry date. The filter keeps the
 * accounts whose id holds the key (an empty or null key keeps all); sort orders the whole list and
 * the shown one.
 */
public class SubscriptionAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<User> userList;
    /**
     * The same object as userList until the first filter result arrives, and a separate list after
     * that.
     */
    private List<User> shownList;

    public SubscriptionAdapter(Context context, List<User> userList) {
        this.context = context;
        this.userList = userList;
        this.shownList = userList;
    }

    public void sort(Comparator<User> comparator) {
        Collections.sort(userList, comparator);
        // Before any filter has run, both fields point at one list, so that list is sorted only
        // once.
        if (shownList != userList) {
            Collections.sort(shownList, comparator);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownList.size();
    }

    @Override
    public User getItem(int position) {
        return shownList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when the list is filtered or
        // sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_subscription, parent, false);
        }
        // Each row shows the id, then the state (from isExpired) and the expiry date joined by a
        // dash.
        User user = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_user_id)).setText(user.getUserId());
        ((TextView) convertView.findViewById(R.id.tv_expiry_date)).setText(
                (user.isExpired() ? User.INACTIVE : User.ACTIVE) + " - " + user.getExpiryDate());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence key) {
                // A null key becomes empty, and every id contains the empty string, so a null or
                // empty key keeps all accounts. Matching ignores case in the default locale.
                String lowerCaseKey = key == null ? "" : key.toString().toLowerCase(Locale.getDefault());
                List<User> found = new ArrayList<>();
                // performFiltering runs off the main thread, so the loop walks a copy taken of
                // userList instead of the list itself.
                for (User user : new ArrayList<>(userList)) {
                    if (user.getUserId().toLowerCase(Locale.getDefault()).contains(lowerCaseKey)) {
                        found.add(user);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence key, FilterResults results) {
                // Runs on the main thread. It replaces shownList rather than editing it, which
                // leaves userList untouched.
                shownList = (List<User>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
