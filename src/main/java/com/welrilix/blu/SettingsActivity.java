/*
 * Shows the settings list and turns a tapped row into a dialog, another screen or an app launch.
 * onCreate wires the list and makes this activity its click listener, and onResume rebuilds the
 * adapter from Settings.getDefault, so each return to the screen redraws every summary.
 * onItemClick maps list positions to actions by index, so its cases must stay in step with the
 * order of rows that Settings.getDefault returns. The login-behaviour dialog saves its choice
 * through PostSettings and repopulates at once, because closing a dialog does not pass through
 * onResume.
 */
package com.welrilix.blu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welrilix.blu.adapter.SettingsAdapter;
import com.welrilix.blu.fragment.dialog.Dialog;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu_user.constants.Constant;

import java.util.List;

/**
 * The rows of Settings.getDefault under their section headers; a tap does what the row names.
 * Opened by the hub and by the account part's LoginActivity.
 */
public class SettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept in a field so that populate can swap in a fresh adapter after onCreate.
     */
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.scroll);
        // Registered once here; replacing the adapter in populate keeps this listener.
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // summaries change with login, permissions and options
        populate();
    }

    /**
     * Builds a new adapter over a fresh Settings.getDefault list instead of updating the old one,
     * so every call reads the current state; it runs from onResume and after the login option
     * changes.
     */
    private void populate() {
        listView.setAdapter(new SettingsAdapter(this, Settings.getDefault(this)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are plain indexes into the Settings.getDefault list. Section headers are drawn
        // inside the row views and take no positions, so position 0 is the first setting. A
        // position with no case does nothing.
        switch (position) {
            case 0:
                showAccountsDialog();
                break;
            case 1:
                Dialog.showGrantPermissionsDialog(this);
                break;
            case 2:
                showLoginBehaviourDialog();
                break;
            case 3:
                startActivity(new Intent(this, AlarmsActivity.class));
                break;
            case 4:
                Dialog.showPaymentDialog(this);
                break;
            case 5:
                // WebActivity reads exactly these two extra keys, so the key strings must match on
                // both sides.
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("payment link", Constant.Link.DONATE);
                intent.putExtra("page title", Constant.Link.DONATE_TITLE);
                startActivity(intent);
                break;
            case 6:
                Dialog.showHelp(this);
                break;
            case 7:
                Dialog.showGotoYoutubeDialog(this);
                break;
            case 8:
                Dialog.showPolicy(this);
                break;
            case 9:
                startActivity(new Intent(this, ChangeLogActivity.class));
                break;
        }
    }

    //open one of the account parts
    private void showAccountsDialog() {
        // Names are collected in list order, so the index that the dialog reports maps straight
        // back to accounts.get(which).
        final List<Account> accounts = Account.getDefault();
        String[] names = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            names[i] = accounts.get(i).getUsername();
        }

        new MaterialDialog.Builder(this)
                .title("Accounts")
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // getLaunchIntentForPackage returns null when no launchable package of
                        // that name is installed, which leads to the toast instead of
                        // startActivity.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(accounts.get(which).getPackageName());
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        } else {
                            Notification.toast(SettingsActivity.this, "Account not installed");
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showLoginBehaviourDialog() {
        // The title and the items come from the lists that PostSettings keeps per option, indexed
        // by OPTION_LOGIN. The stored option value preselects an item, so that value doubles as an
        // index into those items.
        new MaterialDialog.Builder(this)
                .title(PostSettings.getOptionsListTitle().get(PostSettings.OPTION_LOGIN))
                .items(PostSettings.getOptionsList().get(PostSettings.OPTION_LOGIN))
                .itemsCallbackSingleChoice(PostSettings.getOption(this, PostSettings.OPTION_LOGIN), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Stores the picked index as the login option, then repopulates so the
                        // row's summary shows it; returning true lets the dialog accept the
                        // selection.
                        PostSettings.resetOption(SettingsActivity.this, PostSettings.OPTION_LOGIN, which);
                        populate();
                        return true;
                    }
                })
                .positiveText(R.string.ok)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // Up in the toolbar behaves like back; every other item goes to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
}
