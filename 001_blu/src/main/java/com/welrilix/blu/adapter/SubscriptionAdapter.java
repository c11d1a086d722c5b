package com.welrilix.blu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrilix.blu.R;
import com.welrilix.blu.helper.User;

import java.util.List;

/**
 * Lists the accounts of a subscription, each with its state and expiry date. Filtering (on the
 * account id) and sorting are ArrayAdapter's.
 */
public class SubscriptionAdapter extends ArrayAdapter<User> {

    public SubscriptionAdapter(Context context, List<User> userList) {
        super(context, R.layout.list_item_subscription, R.id.tv_user_id, userList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        User user = getItem(position);
        ((TextView) view.findViewById(R.id.tv_expiry_date)).setText(
                (user.isExpired() ? User.INACTIVE : User.ACTIVE) + " - " + user.getExpiryDate());
        return view;
    }
}
