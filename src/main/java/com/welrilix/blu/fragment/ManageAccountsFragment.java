/*
 * Shows the accounts managed under one subscription and lets the admin add more. onCreateView
 * binds the views in initialise and starts syncWithServer, which fetches the accounts on a
 * background thread, rebuilds the Admin and user list, and then rebuilds the adapter in populate.
 * updateUIStates keeps the refresh spinner, the account-count label sent to the host and the
 * empty-list text in line with isSyncing and the adapter. The FAB leads through dialogs to a login
 * activity started for a result; onActivityResult then confirms the chosen email and posts it in
 * startAddAccountService, which re-syncs afterwards. setSubscriptionId must be called before the
 * view is created, and the host activity must implement both OnFabClickListener and
 * OnFragmentListener.
 */
package com.welrilix.blu.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.Profile;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu.NewAccountLoginActivity;
import com.welrilix.blu.R;
import com.welrilix.blu.WebActivity;
import com.welrilix.blu.adapter.SubscriptionAdapter;
import com.welrilix.blu.helper.Admin;
import com.welrilix.blu.helper.User;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.server.Response;
import com.welrilix.blu.server.Server;
import com.welrilix.blu.subscription.Subscription;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for list item clicks and for the FAB click, both registered in
 * initialise.
 */
public class ManageAccountsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = "subscription fragment tag";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    private View view;
    protected ListView listView;
    private TextView tvEmptyList;
    private SubscriptionAdapter subscriptionAdapter;
    private MaterialEditText etSearch;
    private PullRefreshLayout layout;
    /**
     * Replaced as a whole on each successful sync; populate wraps whichever list is current in a
     * fresh adapter.
     */
    private List<User> userList = new ArrayList<User>();
    private FloatingActionButton fab;
    private String subscriptionId;
    private OnFabClickListener onFabClickListener;
    private boolean select = true;
    private OnFragmentListener onFragmentListener;

    /**
     * True while a fetch is running. It drives the refresh spinner and stops a pull-to-refresh
     * from starting a second fetch that would overwrite the shared response field.
     */
    private boolean isSyncing = false;
    private boolean isSuccess = false;
    private boolean isOnline = false;
    private boolean isAdLoaded = false;
    /**
     * Written by the sync task's background step and read in its onPostExecute. The add-account
     * task keeps its own separate response.
     */
    private Response response = null;
    /**
     * Null until the first successful sync; respondToFabClick refuses to add accounts while it is
     * null.
     */
    private Admin admin = null;
    /**
     * Goes into the subscription URL in startSubscriptionActivity, so it must be non-null before
     * that page is opened.
     */
    private String adminEmail;

    public ManageAccountsFragment() {
    }

    /**
     * Both values must be set before onCreateView, because the view immediately syncs using
     * subscriptionId.
     */
    public void setSubscriptionId(String adminEmail, String subscriptionId) {
        this.subscriptionId = subscriptionId;
        this.adminEmail = adminEmail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes, so subscriptionId,
        // admin and userList survive without a Bundle, while the view references are bound again
        // in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the host of a retained fragment changes on recreation. These casts throw
        // ClassCastException if the host activity lacks either interface.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();
        // initialise looks up ids in this layout, so it can run only after this inflate.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        setHasOptionsMenu(true);
        initialise();
        animateFab();

        // The spinner shows at once; syncWithServer then either keeps it on through updateUIStates
        // or, with no subscriptionId, shows a toast.
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        syncWithServer();
        // Keeps isOnline current while this view exists. It is paired with the unregister in
        // onDestroyView.
        getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return view;
    }

    /**
     * Plays a 1500 ms bounce on the FAB on every view creation and resume; any exception is
     * printed and ignored.
     */
    public void animateFab() {
        try{
            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(fab);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        animateFab();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mConnReceiver);
    }

    /**
     * Search and sort are consumed here; any other item goes to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                toggleSearchBar();
                break;

            case R.id.action_sort:
                sort();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);

        }

        return consumed;
    }

    public void toggleSearchBar() {
        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);

        if (llSearch.getVisibility() == View.VISIBLE) {
            // Clearing the text fires onTextChanged and so search(""), which resets the filter
            // before the bar is hidden.
            etSearch.setText("");
            llSearch.setVisibility(View.GONE);
            onFragmentListener.isSearching(false);
        } else {
            llSearch.setVisibility(View.VISIBLE);
            onFragmentListener.isSearching(true);
        }
    }

    /**
     * Before the first populate the adapter is null, and the exception is swallowed, so sorting
     * then has no effect.
     */
    private void sort() {
        try {
            subscriptionAdapter.sort(new User.UserComparator());
        } catch (Exception e) {
        }
    }

    /**
     * Must run before syncWithServer, because updateUIStates uses layout, fab and tvEmptyList.
     */
    private void initialise() {
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);

        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);

        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke with the full current text.
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // setLabel calls onFragmentListener, which onCreateView has already assigned.
        setLabel("0 accounts");

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.drawable.ic_content_add);
        fab.setOnClickListener(this);

        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running sync is ignored; the running sync's updateUIStates stops
                // the spinner when it finishes.
                if (!isSyncing) {
                    tvEmptyList.setVisibility(View.GONE);
                    syncWithServer();
                }
            }
        });
    }

    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    /**
     * A new adapter is built on every call, so a filter typed earlier is not carried over to the
     * new list.
     */
    private void populate() {
        subscriptionAdapter = new SubscriptionAdapter(getActivity(), userList);
        listView.setAdapter(subscriptionAdapter);
        updateUIStates();

    }

    /**
     * Clears the empty text through updateUIStates, then fetches on a background thread and
     * handles the result on the main thread in onPostExecute.
     */
    private void syncWithServer() {
        if (subscriptionId != null) {
            isSyncing = true;
            updateUIStates();

            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {

                    // Runs off the main thread; the result is handed to onPostExecute through the
                    // response field.
                    response = Server.getAccounts(subscriptionId);

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);

                    // On error, admin and userList keep their earlier values, so populate shows
                    // the previous list, which is empty on first load.
                    if (!response.isError()) {
                        admin = Admin.fromJsonObject(response.getJsonObject());
                        userList = admin.getUserList();
                    }

                    // The server's error message is shown as a toast whether or not the request
                    // failed.
                    Notification.toast(getActivity(), response.getErrorMessage());

                    // This call stops the spinner; populate then calls updateUIStates again so the
                    // label counts the new adapter.
                    isSyncing = false;
                    updateUIStates();
                    populate();
                }
            }.execute();
        } else {
            Notification.toast(getActivity(), "Something went wrong. Go back and try again");
            isSyncing = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Passes the link and title under the extra keys "payment link" and "page title".
     */
    private void startWebActivity(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * The empty text shows only when no adapter exists and no sync is running. For example, after
     * a sync with no subscriptionId the adapter stays null, so once a later call runs with
     * isSyncing false the text becomes visible.
     */
    private void updateUIStates() {
        layout.setRefreshing(isSyncing);

        try{
            fab.setColorNormal(getActivity().getResources().getColor(R.color.accent));

            if (subscriptionAdapter != null) {
                setLabel(subscriptionAdapter.getCount() + " accounts");
            } else {
                setLabel("0  accounts");
            }

            if (subscriptionAdapter == null && !isSyncing) {
                tvEmptyList.setVisibility(View.VISIBLE);
            } else {
                tvEmptyList.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            layout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                respondToFabClick();
                break;
        }
    }

    /**
     * Adding needs a subscriptionId, a loaded admin and a current Facebook profile. A subscription
     * type of 1 opens the add dialog, and any other type opens the upgrade prompt.
     */
    private void respondToFabClick() {
        if (subscriptionId != null && admin != null) {
            if (Profile.getCurrentProfile() != null) {
                if (Subscription.getSubscription(getActivity()).getType() == 1) {
                    showAddNewUserDialog();
                } else {
                    showSubscriptionDialog();
                }
            } else {
                Notification.toast(getActivity(), "Login with Facebook");
            }
        } else {
            Notification.toast(getActivity(), "No admin. Swipe down to refresh");
        }
    }

    /**
     * OK starts the login for the account to add; UPGRADE opens the subscription web page.
     */
    private void showAddNewUserDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Add account")
                .content("Login to the new account you want to add")
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startNewAccountLoginActivity();
                    }
                })
                .negativeText("UPGRADE")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startSubscriptionActivity();
                    }
                })
                .show();
    }

    private void startNewAccountLoginActivity() {
        Intent intent = new Intent(getActivity(), NewAccountLoginActivity.class);
        // The request code is matched in onActivityResult to pick up the returned email.
        startActivityForResult(intent, NewAccountLoginActivity.GET_EMAIL);
    }

    private void showUpgradeDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Upgrade")
                .content("You have reached maximum users for this subscription. Upgrade your subscription to be able to add more users")
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startSubscriptionActivity();
                    }
                })
                .show();
    }

    private void showSubscriptionDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Upgrade")
                .content("You have no active subscription. Upgrade to get more from BLU.")
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startSubscriptionActivity();
                    }
                })
                .show();
    }

    private void startSubscriptionActivity() {
        String SUBSCRIPTION_LINK = getActivity().getResources().getString(R.string.subscription_url);
        String link = null;

        try {
            link = SUBSCRIPTION_LINK + URLEncoder.encode(Profile.getCurrentProfile().getName().trim().replace(".com", "_com"), "UTF-8") +
                    "/" + URLEncoder.encode(adminEmail.trim().replace(".com", "_com"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // link stays null only if the encoding exception was thrown.
        if (link != null) {
            startWebActivity(getActivity(), link, "Subscription");
        } else {
            Notification.toast(getActivity(), "Unable to generate subscription url. Try again");
        }
    }

    /**
     * Filtering runs through the adapter's Filter. Before the first load the adapter is null and
     * the exception is only printed.
     */
    public void search(String key){
        try{
            subscriptionAdapter.getFilter().filter(key);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked. If the login returns no Intent, getStringExtra throws, the
        // exception is caught, and no dialog appears.
        if (requestCode == NewAccountLoginActivity.GET_EMAIL) {
            try {
                String newUserEmail = data.getStringExtra("new account email");
                showAddNewUserDialog(newUserEmail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two steps, this prompt then showConfirmationDialog, come before anything is sent to the
     * server.
     */
    private void showAddNewUserDialog(final String newUserEmail) {
        new MaterialDialog.Builder(getActivity())
                .title("Add account")
                .content("Add account \"" + newUserEmail + "\" to accounts you manage under your subscription")
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showConfirmationDialog(newUserEmail);
                    }
                })
                .show();
    }

    private void showConfirmationDialog(final String newUserEmail) {
        new MaterialDialog.Builder(getActivity())
                .title("Confirm")
                .content("Are you sure you want to add \"" + newUserEmail + "\" to accounts you manage under your subscription? This action can not be undone.")
                .positiveText("YES")
                .negativeText("NO")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // getActivity() and subscriptionId are read when YES is pressed, not when
                        // the dialog was built.
                        startAddAccountService(getActivity(), newUserEmail, subscriptionId);
                    }
                })
                .show();
    }

    /**
     * Shows a blocking progress dialog, calls Server.addAccount on a background thread, then
     * re-syncs and shows the outcome. The context is captured once and reused for every dialog and
     * retry.
     */
    private void startAddAccountService(final Context context, final String newUserEmail, final String subscriptionId) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .progress(true, 100)
                .content("Adding...").build();

        new AsyncTask() {

            // Local to this task, so an add running alongside a sync does not overwrite the
            // fragment's response field.
            private Response response = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                response = Server.addAccount(subscriptionId, newUserEmail);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                dialog.dismiss();
                // Re-syncs whether or not the add worked, so the list and count show the server's
                // state.
                syncWithServer();

                // Stays null only if addAccount returned null.
                if (response == null) {
                    Notification.toast(context, "Failed. Try again");
                } else {
                    Notification.toast(context, response.getErrorMessage());

                    if (context != null) {
                        // show dialog
                        try {
                            new MaterialDialog.Builder(context)
                                    .title(response.isSuccess() ? "Success" : "Failed")
                                    .content(response.getMessage() + " (" + response.getTotalAccounts() + "/" + response.getAllowableAccounts() + ")")
                                    .positiveText(response.isSuccess() ? "OK" : "RETRY")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // OK after a success just closes. RETRY after a
                                            // failure runs the whole task again with the same
                                            // email and id, with no new confirmation.
                                            if (!response.isSuccess()) {
                                                startAddAccountService(context, newUserEmail, subscriptionId);
                                            }
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {
                            Notification.toast(context, "Failed. Try again");
                        }

                    }
                }
            }
        }.execute();
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY is true only when no network is left; a missing extra defaults
            // to false, which counts as online.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };
}
