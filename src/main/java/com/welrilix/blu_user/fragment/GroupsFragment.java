/*
 * Shows the stored groups in a list, lets the user filter, sort and select up to a configured
 * maximum, and hands the selection back to the host activity as its result before finishing it.
 * onCreateView builds category titles on a worker thread and calls fetchGroups, which reads groups
 * from the local database into graphObjectList; populate() then wraps that list in a new
 * GraphObjectAdapter on the UI thread. Pull-to-refresh runs a chain: getGroupsManually parses the
 * saved groups JSON, getGroupNames requests each group from the Graph API one at a time, and
 * updateDatabase merges saved category and selection state before writing everything back. The
 * isSyncing flag spans that chain and blocks sorting, searching and a second refresh; only
 * updateDatabase's onPostExecute and the no-groups branch clear it. Rewarded AdColony videos raise
 * the selection limit once a full video is watched.
 */
package com.welrilix.blu_user.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.ImportGroupsActivity;
import com.welrilix.blu_user.ManageGroupsActivity;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Group;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.subscription.Subscription;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement both OnFabClickListener and OnFragmentListener, because
 * onCreateView casts it to each. The three AdColony interfaces deliver ad availability, attempt
 * results and video rewards back to this instance.
 */
public class GroupsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener {

    public static final String TAG = "groups fragment tag";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    private View view;
    private FloatingActionButton fab;
    private TextView tvEmptyList;
    private MaterialEditText etSearch;

    private PullRefreshLayout layout;

    /**
     * Set by syncWithServer and cleared only when the sync chain ends. It is read by
     * pull-to-refresh, the sort menu item, populate and search.
     */
    private boolean isSyncing = false;
    /**
     * Written by getGroupsManually's background step. Each parsed entry overwrites it, so after
     * the loop it holds the outcome of the last entry, and onPostExecute needs it true to continue
     * the sync.
     */
    private boolean isSuccess = false;
    /**
     * Mirrors the connectivity broadcast: it becomes false when the broadcast reports no
     * connectivity.
     */
    private boolean isOnline = false;

    private boolean isAdLoaded = false;

    protected ListView listView;

    /**
     * Null until the first populate() run, and replaced by a new instance on each later run, which
     * is why toggleSelectAll, onPostExecute and respondToFabClick check it for null.
     */
    private GraphObjectAdapter graphObjectAdapter;
    /**
     * Rebuilt each time the FAB opens the preview dialog; its getSelection() is what the dialog's
     * OK button sends on.
     */
    private GraphObjectAdapter selectedGraphObjectsAdapter;

    /**
     * Replaced as a whole by fetchGroups but refilled in place by a sync. Click handlers,
     * getGroupNames and toggleSelectAll index it by the same position as the adapter's rows.
     */
    private List<GraphObject> graphObjectList = new ArrayList<GraphObject>();

    private OnFabClickListener onFabClickListener;
    private OnFragmentListener onFragmentListener;

    /**
     * Direction of the next select-all pass: true selects, false deselects, and it flips after
     * each pass.
     */
    private boolean select = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so onCreate runs once per instance; that is
        // why AdColony setup and listener registration sit here rather than in onCreateView.
        setRetainInstance(true);

        try {
            // The three string resources configure AdColony. A missing resource throws
            // NotFoundException, which is caught so the fragment still starts without ads.
            AdColony.configure(getActivity(), getActivity().getResources().getString(R.string.client_options), getActivity().getResources().getString(R.string.app_id), getActivity().getResources().getString(R.string.zone_ids));
            AdColony.addV4VCListener(this);
            AdColony.addAdAvailabilityListener(this);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // the host of a retained fragment changes on recreation
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();

        view = inflater.inflate(R.layout.fragment_main, container, false);

        setHasOptionsMenu(true);

        // initialise() assigns layout, tvEmptyList and fab, so it must run before the next lines
        // use them; it also calls setLabel, which needs onFragmentListener set above.
        initialise();

        animateFab();

        layout.setRefreshing(true);

        tvEmptyList.setVisibility(View.GONE);

        // fetch groups
        new Thread(new Runnable() {
            public void run() {
                // The category query runs off the UI thread. The titles are built in the same
                // order as in showCategoriesDialog, so a stored index means the same entry in both
                // places.
                final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);

                List<String> categoryTitles = new ArrayList<String>();

                // The two fixed titles take indexes 0 and 1, so user categories start at index 2,
                // which is the offset fetchGroups subtracts.
                categoryTitles.add("All");
                categoryTitles.add("Unclassified");

                if (categoryList != null && categoryList.size() > 0) {
                    for (int i = 0; i < categoryList.size(); i++) {
                        categoryTitles.add(categoryList.get(i).getName());
                    }
                }

                // The stored index is used only when it is below the number of titles;
                // otherwise it falls back to 0 ("All").
                final int catPosition = (Settings.getLastCategorySelected(getActivity()) < categoryTitles.size()) ? Settings.getLastCategorySelected(getActivity()) : 0;

                // fetchGroups starts its own thread. With two user categories there are four
                // titles, so a stored 3 loads the second category, while a stored 4 falls back to
                // "All".
                fetchGroups(categoryList, catPosition);
            }
        }).start();

        // receive changes in Internet connectivity
        getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return view;
    }

    /**
     * Plays a 1500 ms bounce-in on the FAB, both when the view is created and on every resume.
     * Exceptions from the animation library are printed, not thrown.
     */
    public void animateFab() {

        try {
            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(fab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // AdColony pause and resume follow the fragment's own pause and resume.
        AdColony.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        animateFab();

        AdColony.resume(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unregister Internet connectivity notifications
        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listeners added in onCreate; both run once per retained instance.
        AdColony.removeV4VCListener(this);
        AdColony.removeAdAvailabilityListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                toggleSearchBar();
                break;
            case R.id.action_sort:
                // The name requests write rows by position, so no sort while syncing.
                if (!isSyncing) sort();
                else Notification.toast(getActivity(), "Wait...");
                break;
            case R.id.action_select_all:
                toggleSelectAll();
                // Returning false lets the menu item continue through normal processing after the
                // selection toggle, while every other handled item reports true.
                processed = false;
                break;
            // Subscription type 0 gets the limited-feature dialog instead of the category picker.
            case R.id.action_categories:
                // feature for subscribed users
                if (Subscription.getSubscription(getActivity()).getType() != 0)
                    showCategoriesDialog();
                else
                    Dialog.showFeatureLimitedDialog(getActivity(), "Groups Management");
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Offers the same title list as onCreateView with the stored index preselected (0 if out of
     * range). Picking an entry stores its index and reloads the list; the MANAGE button opens
     * group management.
     */
    private void showCategoriesDialog() {

        // shows the categories

        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);

        List<String> categoryTitles = new ArrayList<String>();

        categoryTitles.add("All");
        categoryTitles.add("Unclassified");

        if (categoryList != null && categoryList.size() > 0) {
            for (int i = 0; i < categoryList.size(); i++) {
                categoryTitles.add(categoryList.get(i).getName());
            }
        }

        String categories[] = new String[categoryTitles.size()];
        categoryTitles.toArray(categories);

        new MaterialDialog.Builder(getActivity())
                .items(categories)
                .itemsCallbackSingleChoice((Settings.getLastCategorySelected(getActivity()) < categoryTitles.size()) ? Settings.getLastCategorySelected(getActivity()) : 0,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {

                                // remember last category selected
                                Settings.setLastCategorySelected(getActivity(), which);

                                // refresh layout
                                layout.setRefreshing(true);

                                // hide empty list label
                                tvEmptyList.setVisibility(View.GONE);

                                // populate groups
                                fetchGroups(categoryList, which);

                                return false;
                            }
                        }
                )
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        // manage groups
                        startManageGroupsActivity();
                    }
                })
                .negativeText("MANAGE")
                .positiveText("OK")
                .show();
    }

    /**
     * The position follows the list built for the dialog: 0 is "All", 1 is "Unclassified", and 2 or
     * more maps to categoryList.get(position - 2). For example, position 3 loads the second user
     * category.
     */
    private void fetchGroups(final List<Category> categoryList, final int position) {

        // fetch group list
        switch (position) {
            case 0: // ALL

                // fetch ALL
                new Thread(new Runnable() {
                    public void run() {
                        // The field is given a new list rather than filled in place. The UI
                        // runnable then stops the spinner, reports the category label to the host
                        // and rebuilds the adapter through populate().
                        graphObjectList = Accessor.Groups.fetchAll(getActivity());

                        getActivity().runOnUiThread(new Runnable() { // refresh UI
                            public void run() {

                                // stop refreshing
                                layout.setRefreshing(false);

                                // category label
                                onFragmentListener.onCategoryChange("All");

                                // populate groups
                                populate();
                            }
                        });
                    }
                }).start();

                break;
            case 1: // UNCLASSIFIED

                // fetch UNCLASSIFIED
                new Thread(new Runnable() {
                    public void run() {
                        // The Unclassified entry queries with category id 0.
                        graphObjectList = Accessor.Groups.fetchAll(getActivity(), 0);

                        getActivity().runOnUiThread(new Runnable() { // refresh UI
                            public void run() {

                                // stop refreshing
                                layout.setRefreshing(false);

                                // category label
                                onFragmentListener.onCategoryChange("Unclassified");

                                // populate groups
                                populate();
                            }
                        });
                    }
                }).start();

                break;
            default: // specified categories

                // fetch groups
                new Thread(new Runnable() {
                    public void run() {
                        // A position of 2 or more can only occur when categoryList had entries,
                        // since the titles list grows only from it, so the lookup stays in range.
                        graphObjectList = Accessor.Groups.fetchAll(getActivity(), categoryList.get(position - 2).getId());

                        getActivity().runOnUiThread(new Runnable() { // refresh UI
                            public void run() {

                                // stop refreshing
                                layout.setRefreshing(false);

                                // category label
                                onFragmentListener.onCategoryChange(categoryList.get(position - 2).getName());

                                // populate groups
                                populate();
                            }
                        });
                    }
                }).start();

                break;
        }
    }

    private void startManageGroupsActivity() {
        Intent intent = new Intent(getActivity(), ManageGroupsActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Hiding the bar first clears the text, which fires the TextWatcher and refilters with an
     * empty string so every row shows again; both branches report the search state to the host.
     */
    public void toggleSearchBar() {

        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);

        if (llSearch.getVisibility() == View.VISIBLE) {
            etSearch.setText("");
            llSearch.setVisibility(View.GONE);
            onFragmentListener.isSearching(false);

        } else {
            llSearch.setVisibility(View.VISIBLE);
            onFragmentListener.isSearching(true);
        }
    }

    /**
     * Sorts the adapter rows with GraphObjectComparator. Any exception is swallowed, including a
     * NullPointerException when no adapter exists yet.
     */
    private void sort() {

        try {
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());
        }catch (Exception e){}
    }

    /**
     * Walks the rows from the top, setting each one to the current value of select. A selecting
     * pass stops at the limit, while a deselecting pass clears every row.
     */
    private void toggleSelectAll() {

        if (graphObjectAdapter == null) return; // nothing loaded yet

        getActivity().runOnUiThread(new Runnable() { // runs on the UI thread, which shows the rows
            public void run() {

                // select groups from top to bottom
                for (int i = 0; i < graphObjectAdapter.getCount(); i++) {

                    // The loop continues while under the limit or while deselecting. With a limit
                    // of 10, 25 rows and none selected, rows 0 to 9 are selected, then the check
                    // fails at i = 10 and the loop breaks.
                    if (!(graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity()) || !select)) break;

                    // toggle selections
                    graphObjectAdapter.getItem(i).setIsSelected(select);
                    // Keeps the backing list entry at the same index in step with the adapter row.
                    graphObjectList.get(i).setIsSelected(select);

                    getActivity().runOnUiThread(new Runnable() { // refresh UI
                        public void run() {
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                    });
                }

                // next selection
                select = !select;

                getActivity().runOnUiThread(new Runnable() { // update UI
                    public void run() {
                        // After a selecting pass select has just flipped to false, so the
                        // maximum-selection dialog follows every select-all.
                        if (!select) showMaximumSelectionDialog();
                        updateUIStates();
                    }
                });
            }
        });
    }

    /**
     * Binds the views of the inflated layout and wires list, search, FAB and refresh listeners. It
     * must run after inflation and after onFragmentListener is assigned.
     */
    private void initialise() {

        listView = (ListView) view.findViewById(R.id.scroll);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);

        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filter data source when text changes
                try {
                    // Before the first populate() the adapter is null; the resulting exception is
                    // swallowed and the text change does nothing.
                    graphObjectAdapter.getFilter().filter(s);
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The label goes to the host through onDataChange; updateUIStates later replaces it with
        // real counts.
        setLabel("0/0 Groups");

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        fab.setOnClickListener(this);

        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        // A pull while a sync is running is ignored; otherwise the empty label is hidden and the
        // sync chain starts.
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // check if currently syncing
                if (isSyncing)
                    return;

                // hide empty list
                tvEmptyList.setVisibility(View.GONE);

                // sync with server
                syncWithServer();
            }
        });
    }

    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    /**
     * On a worker thread, selections beyond the limit are cleared first. The UI thread then builds
     * a new adapter over graphObjectList, sorts it unless a sync is running, and refreshes FAB
     * colour and labels. Exceptions are swallowed.
     */
    private void populate() {

        // get selected items and populate custom view

        new Thread(new Runnable() {
            public void run() {

                try {
                    updateSelectedStateInRelationToMaxSelectable();

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Selection state lives on the GraphObject items, not in the adapter,
                            // so it carries over into each new adapter.
                            graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);
                            listView.setAdapter(graphObjectAdapter);
                            if (!isSyncing) sort();
                            updateUIStates();
                        }
                    });

                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Keeps the first selected items in list order, up to the limit, and clears any later ones.
     * With a limit of 3 and selected flags at indexes 0, 2, 4 and 5, the counter reaches 3 at
     * index 4, so index 5 is deselected.
     */
    private void updateSelectedStateInRelationToMaxSelectable() {

        int selectedCounter = 0;

        for (int i = 0; i < graphObjectList.size(); i++) {

            if (selectedCounter >= Settings.getMaxSelections(getActivity())) {
                graphObjectList.get(i).setIsSelected(false);

            } else {
                if (graphObjectList.get(i).isSelected())
                    selectedCounter++;
            }
        }
    }

    /**
     * Requires a non-null adapter; respondToFabClick checks for null first, and updateUIStates
     * wraps the call in a try.
     */
    private boolean isInSelectionMode() {
        return graphObjectAdapter.getSelection().size() > 0;
    }

    /**
     * The flag is set before the chain starts, so a second pull-to-refresh returns early.
     */
    private void syncWithServer() {

        isSyncing = true;
        getGroupsManually();
    }

    /**
     * Reads the groups JSON saved in Settings and parses its "data" array. Each entry gets the
     * placeholder name "Group" and an empty icon URL until getGroupNames fills in real names.
     */
    private void getGroupsManually() {

        new AsyncTask() {
            // the groups read, put into graphObjectList on the UI thread as it backs the list shown
            private List<GraphObject> groups;

            @Override
            protected Object doInBackground(Object[] params) {

                // A null string skips parsing and marks the sync as failed.
                String json = Settings.getGroups(getActivity());

                if (json != null) {
                    try {
                        JSONArray list = new JSONObject(json).getJSONArray("data");

                        // graphObjectList is replaced only when the array has entries. An empty or
                        // absent array leaves the current list in place and reports failure.
                        if (list.length() > 0) {

                            groups = new ArrayList<GraphObject>();

                            for (int i = 0; i < list.length(); i++) {

                                try {
                                    JSONObject object = list.getJSONObject(i);

                                    String groupName = "Group";
                                    String groupId = object.optString("id");
                                    String privacy = object.optString("privacy");
                                    String description = object.optString("description");
                                    String iconUrl = "";

                                    // Entries are built unselected; updateDatabase later copies
                                    // the saved selection and category back from the database by
                                    // id.
                                    groups.add(new GraphObject(groupId, groupName.trim(), iconUrl, false, 0, privacy, description));

                                    isSuccess = true;

                                } catch (JSONException e) {
                                    // A bad entry is skipped and the loop goes on with the next
                                    // one.
                                    isSuccess = false;
                                }
                            }
                        } else isSuccess = false;

                    } catch (JSONException e) {
                        isSuccess = false;
                    }
                } else isSuccess = false;

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // groups is non-null only when the array had entries. The list is refilled in
                // place so any adapter already backed by it sees the new rows after the notify.
                if (groups != null) {
                    graphObjectList.clear();
                    graphObjectList.addAll(groups);
                    if (graphObjectAdapter != null) graphObjectAdapter.notifyDataSetChanged();
                }

                // The chain continues only when the list has rows and the last parse succeeded:
                // the adapter is rebuilt, then names are requested starting at index 0.
                if (graphObjectList.size() > 0 && isSuccess) {

                    try {
                        populate();
                        // end equals the list size, so the chain goes one step past the last
                        // index. For 3 groups, calls with 0, 1 and 2 make requests, and the call
                        // with 3 finds 3 not below the size and runs updateDatabase.
                        getGroupNames(0, graphObjectList.size());

                    } catch (Exception e) {
                        Notification.toast(getActivity(), "sync failed");
                    }
                } else {

                    // no groups found
                    new MaterialDialog.Builder(getActivity())
                            .content("No Facebook groups found. Please import groups.")
                            .positiveText("OK")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    startAddGroupsActivity();
                                }
                            })
                            .negativeText("HELP")
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Dialog.showHelp(getActivity());
                                }
                            })
                            .show();

                    // show empty list
                    tvEmptyList.setVisibility(View.VISIBLE);

                    layout.setRefreshing(false);
                    isSyncing = false;
                }
            }
        }.execute();
    }

    private void startAddGroupsActivity() {

        Intent intent = new Intent(getActivity(), ImportGroupsActivity.class);
        startActivity(intent);
    }

    /**
     * Requests the group at index start through the Graph API and copies name, privacy and
     * description into both the list entry and the adapter row at that index. The callback then
     * chains to start + 1 until start reaches end, and finally calls updateDatabase. A long-click
     * refresh passes equal bounds, so it makes one request.
     */
    private void getGroupNames(final int start, final int end) {

        GraphRequest.Callback groupCallback = new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {

                // An error response leaves the row unchanged, but the chain still moves on.
                if (response.getError() == null) {

                    JSONObject object = response.getJSONObject();

                    if (object != null) {
                        // store the latest name of the group

                        String name = object.optString("name");

                        if (name != null) {
                            // The backing list entry and the adapter row at the same position both
                            // get the new value before the list redraws.
                            graphObjectList.get(start).setName(name);
                            graphObjectAdapter.getItem(start).setName(name);

                            graphObjectAdapter.notifyDataSetChanged();
                        }

                        String privacy = object.optString("privacy");

                        if (privacy != null) {
                            graphObjectList.get(start).setPrivacy(privacy);
                            graphObjectAdapter.getItem(start).setPrivacy(privacy);

                            graphObjectAdapter.notifyDataSetChanged();
                        }

                        String description = object.optString("description");

                        if (name != null) {
                            graphObjectList.get(start).setDescription(description);
                            graphObjectAdapter.getItem(start).setDescription(description);

                            graphObjectAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // Requests run one after another: the next one starts only from this callback.
                if (start < end)
                    try {
                        getGroupNames(start + 1, end); // fetch next group
                    } catch (Exception e) {
                    }
                else
                    updateDatabase(); // group names updated
            }
        };

        // An index past the list skips the request and goes straight to the database update.
        if (start < graphObjectList.size()) { // fetch all groups
            // Uses the current access token, the group id at index start and the field parameters
            // from Group, as a GET.
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    graphObjectList.get(start).getId(),
                    Group.getParameters(),
                    HttpMethod.GET,
                    groupCallback
            );
            request.executeAsync();

        } else { // all groups fetched
            updateDatabase(); // update database with changes (names)
        }
    }

    /**
     * Merges the refreshed groups with the saved category and selection of each matching stored
     * row, writes them all, then ends the sync. A progress dialog counts one step per group.
     */
    private void updateDatabase() {
        // a search narrows graphObjectList to the rows shown: the whole list is saved
        final List<GraphObject> graphObjects = graphObjectAdapter.getAllGraphObjects();

        // Not cancelable and no auto-dismiss, so it stays up until onPostExecute dismisses it.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .content("Updating...")
                .cancelable(false)
                .autoDismiss(false)
                .progress(false, graphObjects.size(), true)
                .build();

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog.show();
            }

            @Override
            protected void onProgressUpdate(Integer[] values) {
                super.onProgressUpdate(values);

                progressDialog.setProgress(values[0]);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // preserve previously set category and selection

                List<GraphObject> currentGroups = Accessor.Groups.fetchAll(getActivity());

                // Each refreshed group is compared with every stored row by id, ignoring case,
                // until the first match; 200 refreshed and 150 stored groups can mean up to 30000
                // comparisons.
                for (int i = 0; i < graphObjects.size(); i++) {

                    for (int j = 0; j < currentGroups.size(); j++) {

                        if (graphObjects.get(i).getId().equalsIgnoreCase(currentGroups.get(j).getId())) {

                            graphObjects.get(i).setCategoryId(currentGroups.get(j).getCategoryId());
                            graphObjects.get(i).setIsSelected(currentGroups.get(j).isSelected());
                            break;
                        }
                    }

                    // Progress advances once per refreshed group whether or not it matched, so the
                    // bar ends at graphObjects.size().
                    publishProgress(i + 1);
                }

                // add the groups
                Accessor.Groups.addAll(getActivity(), graphObjects);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                progressDialog.dismiss();
                Notification.toast(getActivity(), "sync successful");

                layout.setRefreshing(false);
                // Clearing the flag here re-enables refresh, sort and search.
                isSyncing = false;
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { // select

        // A tap toggles the row's selection.
        updateSelection(parent, view, position);
    }

    /**
     * Opens a dialog titled with the upper-cased group name and showing its description. REFRESH
     * reloads this one group, COPY LINK puts its link on the clipboard, and GO TO opens it in
     * WebActivity. Returning true consumes the long click so it does not also count as a tap.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {

        String content = graphObjectList.get(position).getDescription();

        new MaterialDialog.Builder(getActivity())
                .title(graphObjectList.get(position).getName().toUpperCase(Locale.getDefault()))
                .content(content)
                .positiveText("REFRESH")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        try {
                            // Equal start and end make one request, after which updateDatabase
                            // saves the result.
                            getGroupNames(position, position);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Facebook Link", graphObjectList.get(position).getFacebookLink());
                        clipboard.setPrimaryClip(clip);

                        Notification.toast(getActivity(), "copied to clipboard");
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);

                        // The link opens only for ids longer than five characters; shorter or null
                        // ids give a toast.
                        if (graphObjectList.get(position).getId() != null && graphObjectList.get(position).getId().length() > 5)
                            startWebActivity(getActivity(), graphObjectList.get(position).getFacebookLink(), graphObjectList.get(position).getName());
                        else
                            Notification.toast(getActivity(), "link unavailable!");
                    }
                })
                .negativeText("COPY LINK")
                .neutralText("GO TO")
                .show();

        return true;
    }

    /**
     * Opens WebActivity with the link and page title under the extra keys it reads.
     */
    private void startWebActivity(Context context, String link, String title) {

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * Toggles the tapped row in both the adapter and graphObjectList. A new selection past the
     * limit shows the maximum dialog instead, and a closed group is still selected but with a
     * warning toast. The row is then redrawn and the counts refreshed.
     */
    private void updateSelection(AdapterView<?> parent, View view, int position) {

        // select/deselect groups

        if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) { // DESELECT

            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
            graphObjectList.get(position).setIsSelected(false);

        } else { // SELECT

            // selection limited to the maximum allowed
            if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity())) {

                // select item
                ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
                graphObjectList.get(position).setIsSelected(true);

                if (graphObjectList.get(position).isClosed()) // if it is closed
                    Notification.toast(getActivity(), graphObjectList.get(position).getPrivacy() + "\nselect open groups");

            } else { // maximum reached

                showMaximumSelectionDialog();

            }
        }

        // Passing the tapped view as convertView rebinds that one row in place without notifying
        // the whole list.
        parent.getAdapter().getView(position, view, null);

        updateUIStates();
    }

    /**
     * Chooses what to offer once the limit is hit. Nonzero subscription types may watch a video,
     * type 0 below 50 selections may earn credits or upgrade, and type 0 at 50 or more only gets a
     * toast.
     */
    private void showMaximumSelectionDialog() {

        if (Subscription.getSubscription(getActivity()).getType() != 0) { // subscribed users

            new MaterialDialog.Builder(getActivity())
                    .content("You have selected maximum groups (" + Settings.getMaxSelections(getActivity()) + ") per post.\n" +
                            "We have a sponsored video ad for you, would like to watch it?")

                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                            // available is set by onAdColonyAdAvailabilityChange; until a zone
                            // reports an ad, the user gets a retry toast.
                            if (available)
                                showAd();
                            else
                                Notification.toast(getActivity(), "unavailable! try again");
                        }
                    })
                    .positiveText("YES")
                    .show();
        }

        // free users
        else if (Settings.getMaxSelections(getActivity()) < 50) { // if credit max not reached

            new MaterialDialog.Builder(getActivity())
                    .title("Remove Ads")
                    .content("Get 10 credits to make +10 more group selections or GO PRO to remove ads and have unlimited selections.")

                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                            if (available) // show ad if available
                                showAd();
                            else
                                Notification.toast(getActivity(), "unavailable! try again");
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);

                            // The upgrade dialog opens only with a current Facebook profile.
                            if (Profile.getCurrentProfile() != null) { // user logged in to Facebook

                                // go to PRO
                                Dialog.showPaymentDialog(getActivity());

                            } else {
                                Notification.toast(getActivity(), "Log in to Facebook");
                            }
                        }
                    })
                    .negativeText("GO PRO")
                    .positiveText("GET CREDITS")
                    .show();

        } else { // maximum reached

            Notification.toast(getActivity(), "max!");
        }
    }

    /**
     * Builds a rewarded video ad for the configured zone with confirmation and result dialogs; the
     * reward arrives in onAdColonyV4VCReward.
     */
    private void showAd() {

        try {
            // Kept in a field so the ad object stays referenced after this method returns.
            v4vc_ad = new AdColonyV4VCAd(getActivity().getResources().getString(R.string.zone_ids)).withListener(this).withConfirmationDialog().withResultsDialog();
            v4vc_ad.show();

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the FAB with the accent colour when anything is selected and the light accent
     * otherwise. It reports "selected/total Groups" to the host (3 of 20 gives "3/20 Groups") and
     * shows the empty label when the adapter has no rows. Exceptions are swallowed.
     */
    private void updateUIStates() {

        // change fab color if in selection mode

        try {
            int color = 0;

            if (isInSelectionMode()) color = getActivity().getResources().getColor(R.color.accent);
            else color = getActivity().getResources().getColor(R.color.accent_light);

            fab.setColorNormal(color);

            // update selection count label

            if (graphObjectAdapter != null)
                setLabel(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter.getCount() + " Groups");

            else setLabel("0/0 Groups");

            // show empty list indicator

            if (graphObjectAdapter != null && graphObjectAdapter.getCount() == 0)
                tvEmptyList.setVisibility(View.VISIBLE);
            else tvEmptyList.setVisibility(View.GONE);

        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {

        // Only the FAB is registered with this listener.
        switch (v.getId()) {
            case R.id.fab:
                respondToFabClick();
                break;
        }
    }

    /**
     * Needs an adapter with at least one selection. It notifies the host, then opens a preview of
     * the selection where taps toggle items, and OK sends on the items still selected.
     */
    private void respondToFabClick() {

        if (graphObjectAdapter != null && isInSelectionMode()) { // at least one selected

            onFabClickListener.onFabClick();

            MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                    .title("Selection")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            if (selectedGraphObjectsAdapter.getSelection() != null && selectedGraphObjectsAdapter.getSelection().size() > 0)
                                startPostActivity(selectedGraphObjectsAdapter.getSelection());
                            else
                                Notification.toast(getActivity(), "Select at least one group");

                            dialog.dismiss();
                        }
                    })
                    .show();

            // populate preview groups
            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(), graphObjectAdapter.getSelection());

            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Toggling in the preview changes the selected flag on the row object without
                    // the limit check used in the main list.
                    if (((GraphObject) parent.getAdapter().getItem(position)).isSelected())
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
                    else
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);

                    parent.getAdapter().getView(position, view, null);
                }
            });

        } else {
            Notification.toast(getActivity(), "Select at least one group");
        }
    }

    /**
     * Saves the selection state of graphObjectList to the database on a worker thread. It then
     * builds an Account from the Facebook profile and default app, places groups, alarm position
     * and account as strings into the result intent, and finishes the host activity.
     */
    private void startPostActivity(List<GraphObject> selectedGroups) {

        // update group selections
        new Thread(new Runnable() { // update DB in a separate thread
            public void run() {

                try {
                    Accessor.Groups.update(getActivity(), graphObjectList);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // prepare starter account

        Account account;

        String name = "User";
        boolean loggedIn = false;
        String profileImageUrl = null;
        // Without a default app, the name falls back to "None" and the id to "0".
        String appName = (FacebookApp.getDefaultFacebookApp(getActivity()) == null) ? "None" : FacebookApp.getDefaultFacebookApp(getActivity()).getName();
        String appId = (FacebookApp.getDefaultFacebookApp(getActivity()) == null) ? "0" : FacebookApp.getDefaultFacebookApp(getActivity()).getId();
        boolean subscribed = false;
        boolean appInstalled = true;

        try {
            FacebookSdk.sdkInitialize(getActivity());

            // With no current profile, the account keeps name "User", logged-out state, no picture
            // and not subscribed.
            if (Profile.getCurrentProfile() != null) { // user is currently logged into Fb account

                name = Profile.getCurrentProfile().getName();
                loggedIn = true;
                // Subscribed is true only for subscription type 1.
                subscribed = (Subscription.getSubscription(getActivity()).getType() == 1) ? true : false;
                // Requests a 96 by 96 profile picture URI.
                profileImageUrl = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        account = new Account(Constant.Account.ACCOUNT_ID, name, loggedIn, profileImageUrl, appName, appId, subscribed, appInstalled);

        // return the selection to the calling activity

        Intent intent = new Intent();
        intent.putExtra("groups", GraphObject.getListAsString(selectedGroups));
        // Set earlier through setAlarmPosition; defaults to 0.
        intent.putExtra("alarm_position", alarmPosition);
        intent.putExtra("account", Account.getAsString(account));
        // The host reads this result under the SELECTED_GROUPS code.
        getActivity().setResult(Constant.GroupsActivity.SELECTED_GROUPS, intent);
        getActivity().finish();
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneID) {
        // Only a true report is stored, for any zone.
        if (available)
            this.available = available;
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {

        // An attempt that ends without showing an ad gets a retry toast.
        if (adColonyAd.notShown())
            Notification.toast(getActivity(), "failed! try again");
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {

    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {

        // Only a successful reward counts. Type 0 users get 10 more selections, for example a
        // limit of 20 becomes 30; other types get no change here.
        if ((adColonyV4VCReward.success())) { // user has watched the full video and therefore reward user

            if (Subscription.getSubscription(getActivity()).getType() == 0) {

                // +10 selections
                Settings.setMaxSelections(getActivity(), Settings.getMaxSelections(getActivity()) + 10);
                Notification.toast(getActivity(), "congrats! +10");
            }
        }
    }

    /**
     * Public entry for filtering from the host. While a sync runs it only shows a wait toast, and
     * before the first populate() the null adapter's exception is printed.
     */
    public void search(String key) {

        if (!isSyncing) {
            try {
                graphObjectAdapter.getFilter().filter(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Notification.toast(getActivity(), "Wait...");
        }
    }

    /**
     * The value is copied into the result intent by startPostActivity.
     */
    public void setAlarmPosition(int alarmPosition) {
        this.alarmPosition = alarmPosition;
    }

    // invokes when Internet connection changes
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // When the extra is missing, the default of false counts as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            isOnline = !noConnectivity;
        }
    };

    private AdColonyV4VCAd v4vc_ad;
    /**
     * Read by both maximum-selection dialogs before showing an ad.
     */
    private boolean available = false;

    private int alarmPosition = 0;
}
