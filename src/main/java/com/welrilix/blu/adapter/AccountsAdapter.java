/*
 * Binds each Account in the given list to a preview row, filling in its name, an installed or
 * not-installed label and its picture.
 */
package com.welrilix.blu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welrilix.blu.R;
import com.welrilix.blu.helper.Account;

import java.util.List;

/**
 * Lists the hub's accounts: name, picture and whether the account part is installed.
 */
public class AccountsAdapter extends ArrayAdapter<Account> {

    public AccountsAdapter(Context context, List<Account> accounts) {
        super(context, R.layout.custom_account_preview, accounts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is set on each call to replace what the previous
        // account left in the row.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.custom_account_preview, parent, false);
        }

        Account account = getItem(position);

        ((TextView) view.findViewById(R.id.tv_name)).setText(account.getUsername());
        ((TextView) view.findViewById(R.id.tv_status)).setText(account.isInstalled() ? "installed" : "not installed");

        ImageView ivImage = (ImageView) view.findViewById(R.id.image);
        // A null or empty image address skips Picasso and shows the default picture. Otherwise
        // Picasso shows that same picture while the image loads and again if the load fails.
        if (account.getImageUrl() != null && account.getImageUrl().length() > 0) {
            Picasso.with(getContext()).load(account.getImageUrl())
                    .placeholder(R.drawable.user_pic).error(R.drawable.user_pic).into(ivImage);
        } else {
            ivImage.setImageResource(R.drawable.user_pic);
        }

        return view;
    }
}
