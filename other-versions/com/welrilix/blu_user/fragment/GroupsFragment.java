/*
 * Shows the user's groups as a selectable list, filters them by category or search text, and hands
 * the chosen groups with account details back to the host activity as its result before finishing
 * it. Groups load from the local database on a worker thread by title index (0 for all, 1 for
 * unclassified, 2 or more for a stored category), and populate() wraps graphObjectList in a new
 * adapter on the UI thread. Row clicks toggle selection up to Settings.getMaxSelections, and
 * subscription type 0 can raise that cap through rewarded AdColony videos. A pull-to-refresh
 * rebuilds the list from stored group JSON, asks the Graph API for each group's fields one at a
 * time, then merges saved category and selection by id and writes the list back. graphObjectList
 * and the adapter rows are written side by side by position, and isSyncing blocks sort, search and
 * new refreshes while a refresh runs.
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
import com.welrilix.blu_user.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu_user.helper.Account;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Group;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.interfaces.OnFragmentListener;
import com.welrilix.blu_user.listener.OnFabClickListener;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.subscription.Subscription;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for list clicks and long clicks, the fab click and the three
 * AdColony callbacks, so it registers itself with AdColony in onCreate.
 */
public class GroupsFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, AdColonyAdListener,
        AdColonyAdAvailabilityListener, AdColonyV4VCListener {

    public static final String TAG = "groups fragment tag";

    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    /**
     * Backing list for the adapter built in populate(); updateSelection, toggleSelectAll and
     * getGroupNames write to this list and to the adapter at the same position. fetchGroups
     * reassigns it from worker threads, while a sync clears and refills it in place.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();

    private OnFabClickListener onFabClickListener;

    private OnFragmentListener onFragmentListener;

    private GraphObjectAdapter graphObjectAdapter;

    /**
     * Adapter for the preview dialog opened by the fab; it starts from the main adapter's
     * selection, and its own selection decides which groups go into the result.
     */
    private GraphObjectAdapter selectedGraphObjectsAdapter;

    private FloatingActionButton fab;

    protected ListView listView;

    /**
     * Direction of the next select-all: true marks rows, false clears them. toggleSelectAll flips
     * it after each pass.
     */
    private boolean select = true;

    /**
     * True from the start of a pull-to-refresh until updateDatabase finishes or the sync finds no
     * usable groups; while set, sort and search are refused and another pull is ignored.
     */
    private boolean isSyncing = false;

    private PullRefreshLayout layout;

    /**
     * Outcome of parsing the stored group JSON in getGroupsManually; onPostExecute reads it to
     * decide between continuing the sync and prompting an import.
     */
    private boolean isSuccess = false;

    /**
     * Tracks connectivity broadcasts while the view exists; it is true unless the last broadcast
     * reported no connectivity.
     */
    private boolean isOnline = false;

    private boolean isAdLoaded = false;

    private MaterialEditText etSearch;

    private TextView tvEmptyList;

    private View view;

    /**
     * EXTRA_NO_CONNECTIVITY is read with a default of false, so a broadcast without that extra
     * counts as online.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            isOnline = !noConnectivity;
        }
    };

    private AdColonyV4VCAd v4vc_ad;

    /**
     * Set to true by onAdColonyAdAvailabilityChange and never set back to false, so once an ad was
     * reported available the ad offers try to show one.
     */
    private boolean available = false;

    /**
     * Copied unchanged into the result intent as alarm_position; the host sets it through
     * setAlarmPosition, otherwise it stays 0.
     */
    private int alarmPosition = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the list, flags and AdColony
        // listeners survive while the view methods run again for each new host.
        setRetainInstance(true);

        try {
            // Client options, app id and zone ids come from string resources. A missing resource
            // throws NotFoundException, which is printed, and the listener registrations below are
            // then skipped.
            AdColony.configure(getActivity(), getActivity().getResources()
                            .getString(R.string.client_options), getActivity().getResources()
                            .getString(R.string.app_id),
                    getActivity().getResources().getString(
                            R.string.zone_ids));

            // Both listeners added here are removed in onDestroy.
            AdColony.addV4VCListener(this);

            AdColony.addAdAvailabilityListener(this);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host of a retained fragment changes on recreation. It must implement both
        // OnFabClickListener and OnFragmentListener, or these casts throw ClassCastException.
        onFabClickListener = (OnFabClickListener) getActivity();

        onFragmentListener = (OnFragmentListener) getActivity();

        view = inflater.inflate(R.layout.fragment_main, container, false);

        // Needed for onOptionsItemSelected to receive this fragment's menu clicks.
        setHasOptionsMenu(true);

        // initialise assigns fab, layout and tvEmptyList, so it must run before animateFab and the
        // refresh and empty-text calls below.
        initialise();

        animateFab();

        // The spinner stays on until fetchGroups posts its result back on the UI thread.
        layout.setRefreshing(true);

        tvEmptyList.setVisibility(View.GONE);

            /* get local groups */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Categories are read off the UI thread. Titles put All at index 0 and
                // Unclassified at 1, so category k of categoryList is title k + 2; two categories
                // give four titles, and a saved index of 3 selects categoryList.get(1).
                final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);

                List<String> categoryTitles = new ArrayList<>();

                categoryTitles.add("All");

                categoryTitles.add("Unclassified");

                if (categoryList != null && categoryList.size() > 0) {
                    for (int i = 0; i < categoryList.size(); i++)
                        categoryTitles.add(categoryList.get(i).getName());
                }

                // The saved category index is used only when it is below the number of titles;
                // otherwise the view falls back to position 0, "All".
                fetchGroups(categoryList, (Settings.getLastCategorySelected(getActivity()) <
                        categoryTitles.size()) ? Settings.getLastCategorySelected(getActivity()) : 0);
            }
        }).start();

        // Paired with the unregisterReceiver call in onDestroyView.
        getActivity().registerReceiver(mConnReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return view;
    }

    /**
     * Plays a 1.5 second bounce-in on the fab, both when the view is created and on every resume;
     * any exception from the animation is printed and ignored.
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

        // AdColony is paused and resumed together with the fragment so the ad SDK follows the
        // host's lifecycle.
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

        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removed here rather than in onDestroyView because the instance is retained and onCreate,
        // which added them, runs once per instance.
        AdColony.removeV4VCListener(this);

        AdColony.removeAdAvailabilityListener(this);
    }

    /**
     * Routes menu actions; select-all returns false while the other handled items return true, so
     * only the select-all click is reported as not consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.action_search:
                toggleSearchBar();

                processed = true;
                break;

            case R.id.action_sort:
                // The name requests write rows by position, so no sort while syncing.
                if (!isSyncing) sort();
                else Notification.toast(getActivity(), "Wait...");

                processed = true;
                break;

            case R.id.action_select_all:
                toggleSelectAll();

                processed = false;
                break;

            case R.id.action_categories:
                // Category filtering needs a subscription type other than 0; type 0 gets the
                // feature-limited dialog instead.
                if (Subscription.getSubscription(getActivity()).getType() != 0)
                    showCategoriesDialog();

                else
                    Dialog.showFeatureLimitedDialog(getActivity(), "Groups Management");

                processed = true;
                break;

            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    /**
     * Builds the same title list as onCreateView, reading categories on the calling thread, and
     * shows it as a single-choice list preselected to the saved index, or to 0 when that index is
     * out of range. Choosing a title saves the index, starts the spinner, hides the empty text and
     * refetches with the same categoryList, so title n still maps to categoryList.get(n - 2).
     */
    private void showCategoriesDialog() {
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);

        List<String> categoryTitles = new ArrayList<>();

        categoryTitles.add("All");

        categoryTitles.add("Unclassified");

        if (categoryList != null && categoryList.size() > 0) {
            for (int i = 0; i < categoryList.size(); i++)
                categoryTitles.add(categoryList.get(i).getName());
        }

        String items[] = new String[categoryTitles.size()];
        categoryTitles.toArray(items);

        new MaterialDialog.Builder(getActivity())
                .items(items)
                .itemsCallbackSingleChoice((Settings.getLastCategorySelected(getActivity()) <
                        categoryTitles.size()) ? Settings.getLastCategorySelected(getActivity()) : 0,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                Settings.setLastCategorySelected(getActivity(), which);

                                layout.setRefreshing(true);

                                tvEmptyList.setVisibility(View.GONE);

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

                    // The negative button is labelled MANAGE, so besides closing the dialog it
                    // opens the group manager.
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        startManageGroupsActivity();
                    }
                })
                .negativeText("MANAGE")
                .positiveText("OK")
                .show();
    }

    /**
     * Loads the groups for a title index on a new thread, then on the UI thread stops the spinner,
     * reports the category name to the host and calls populate(). Index 0 loads every group, 1
     * loads groups stored with category id 0, and any other index n loads categoryList.get(n - 2);
     * for n of 2 or more, categoryList must be non-null and hold at least n - 1 entries.
     */
    private void fetchGroups(final List<Category> categoryList, final int position) {
        switch (position) {
            case 0:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        graphObjectList = Accessor.Groups.fetchAll(getActivity());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);

                                onFragmentListener.onCategoryChange("All");

                                populate();
                            }
                        });
                    }
                }).start();

                break;

            case 1:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Unclassified means groups stored with category id 0.
                        graphObjectList = Accessor.Groups.fetchAll(getActivity(), 0);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);

                                onFragmentListener.onCategoryChange("Unclassified");

                                populate();
                            }
                        });
                    }
                }).start();

                break;

            default:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Index 3, for example, resolves to categoryList.get(1), the second stored
                        // category, both for the query and for the name reported below.
                        graphObjectList = Accessor.Groups
                                .fetchAll(getActivity(), categoryList.get(position - 2).getId());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);

                                onFragmentListener.onCategoryChange(categoryList.get(position - 2).getName());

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
     * Hiding first clears the search text, which through the text watcher filters with an empty
     * string and so resets the filter, then tells the host that searching stopped.
     */
    public void toggleSearchBar() {
        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);

        // hide search bars
        if (llSearch.getVisibility() == View.VISIBLE) {
            etSearch.setText("");
            llSearch.setVisibility(View.GONE);
            onFragmentListener.isSearching(false);

        } else { // show search bar
            llSearch.setVisibility(View.VISIBLE);
            onFragmentListener.isSearching(true);
        }
    }

    /**
     * Sorts the adapter's rows with GraphObject.GraphObjectComparator; any exception, including
     * one from a null adapter, is swallowed.
     */
    private void sort() {
        try {
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());

        } catch (Exception e) {}
    }

    /**
     * Applies the current select value to rows from index 0 in both the adapter and
     * graphObjectList, does nothing before any adapter exists, then flips select. Clearing ignores
     * the cap; after every selecting pass the max dialog shows, whether or not the cap was
     * reached.
     */
    private void toggleSelectAll() {
        if (graphObjectAdapter == null) return; // nothing loaded yet

        getActivity().runOnUiThread(new Runnable() { // the UI thread shows the rows
            @Override
            public void run() {
                for (int i = 0; i < graphObjectAdapter.getCount(); i++) {

                    // While selecting, the pass stops as soon as the adapter's selection reaches
                    // the max: with a max of 10 and 25 unselected rows, rows 0 to 9 are marked and
                    // row 10 breaks the loop.
                    if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity())
                            || !select) {

                        graphObjectAdapter.getItem(i).setIsSelected(select);
                        graphObjectList.get(i).setIsSelected(select);

                    } else
                        break;

                    // Each marked row queues a redraw of the list.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                    });
                }

                select = !select;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!select)
                            showMaximumSelectionDialog();

                        updateUIStates();
                    }
                });
            }
        });
    }

    /**
     * Binds the views and listeners of the inflated view, so view must already be assigned. The
     * label starts at 0/0 until updateUIStates computes real counts.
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
                // Text changes filter the current adapter; an exception, such as typing before
                // populate() has built an adapter, is ignored.
                try {
                    graphObjectAdapter.getFilter().filter(s);

                } catch (Exception e) {}
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        setLabel("0/0 Groups");

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        fab.setOnClickListener(this);

        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a sync is running is ignored rather than starting a second one.
                if (!isSyncing) {
                    tvEmptyList.setVisibility(View.GONE);

                    syncWithServer();
                }
            }
        });
    }

    /**
     * The label text is shown by the host; the fragment only pushes strings such as 3/40 Groups.
     */
    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    /**
     * Trims the selection off the UI thread, then builds the adapter, sorts it unless a sync runs
     * and refreshes the label on the UI thread. Any exception is swallowed and leaves the previous
     * adapter in place.
     */
    private void populate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread before the adapter is rebuilt, so the new adapter
                    // starts with no more selected rows than the max allows.
                    updateSelectedStateInRelationToMaxSelectable();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter is built each time, so a filter applied to the
                            // previous adapter does not carry over to it.
                            graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);
                            listView.setAdapter(graphObjectAdapter);

                            if (!isSyncing) sort();

                            updateUIStates();
                        }
                    });

                } catch (Exception e) {}
            }
        }).start();
    }


    /**
     * Keeps the first max selected entries in list order and clears every entry after the count
     * reaches the max. With a max of 2 and selections at indexes 1, 4 and 7, the counter reaches 2
     * at index 4, so indexes 1 and 4 stay selected and 7 is cleared.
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
     * True when at least one row is selected; it needs a non-null adapter, which respondToFabClick
     * checks first and updateUIStates guards with its try block.
     */
    private boolean isInSelectionMode() {
        return graphObjectAdapter.getSelection().size() > 0;
    }

    private void syncWithServer() {
        // Set before the read starts so a second pull, a sort or a search is refused until the
        // sync clears it.
        isSyncing = true;

        getGroupsManually();
    }

    /**
     * Rebuilds the group list from the JSON string returned by Settings.getGroups: each entry of
     * its data array supplies id, privacy and description, with a placeholder name and empty
     * image. Parsing runs in doInBackground and the list replacement in onPostExecute on the UI
     * thread; getGroupNames later fills in the real names.
     */
    private void getGroupsManually() {
        new AsyncTask() {
            // the groups read, put into graphObjectList on the UI thread as it backs the list shown
            private List<GraphObject> groupList;

            @Override
            protected Object doInBackground(Object[] params) {
                String groups = Settings.getGroups(getActivity());

                if (groups != null) {
                    try {
                        JSONArray list = new JSONObject(groups).getJSONArray("data");

                        // The current list is replaced only when the array has entries, so a
                        // missing, malformed or empty payload leaves the shown groups untouched.
                        if (list.length() > 0) {
                            groupList = new ArrayList<GraphObject>();

                            for (int i = 0; i < list.length(); i++) {
                                try {
                                    JSONObject object = list.getJSONObject(i);

                                    // Placeholder name, replaced when getGroupNames receives the
                                    // group's name.
                                    String name = "Group";

                                    String image = "";

                                    String id = object.optString("id");

                                    String privacy = object.optString("privacy");

                                    String description = object.optString("description");

                                    // Each group starts unselected; updateDatabase later restores
                                    // saved selection and category for ids already stored.
                                    groupList.add(new GraphObject(id, name.trim(), image, false, 0, privacy,
                                            description));

                                    // Each entry overwrites the flag, so the last entry decides
                                    // it: if entries 0 and 1 parse but entry 2 throws, isSuccess
                                    // ends false and the sync takes the no-groups path.
                                    isSuccess = true;

                                } catch (JSONException e) {
                                    isSuccess = false;
                                }
                            }
                        } else
                            isSuccess = false;
                    } catch (JSONException e) {
                        isSuccess = false;
                    }
                } else
                    isSuccess = false;

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                if (groupList != null) {
                    graphObjectList.clear();
                    graphObjectList.addAll(groupList);
                    if (graphObjectAdapter != null) graphObjectAdapter.notifyDataSetChanged();
                }

                // The sync continues only with a non-empty list and a successful parse; the other
                // branch ends the sync here, clearing isSyncing and the spinner.
                if (graphObjectList.size() > 0 && isSuccess) {
                    try {
                        populate();

                        // Passing end equal to the list size makes the chain request indexes 0 to
                        // size - 1 and then, when start reaches size, call updateDatabase once;
                        // with 3 groups that is requests 0, 1 and 2 followed by the database
                        // write.
                        getGroupNames(0, graphObjectList.size());

                    } catch (Exception e) {
                        Notification.toast(getActivity(), "sync failed");
                    }

                } else {
                    // OK opens the import screen and HELP shows the help dialog.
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
     * Fetches one group's fields from the Graph API with the current access token and
     * Group.getParameters(), and the callback starts the request for the next index, so requests
     * run one after another in index order. A response without error writes name, privacy and
     * description into graphObjectList and the adapter item at the same index; an error response
     * leaves that entry as it was and the chain still moves on.
     */
    private void getGroupNames(final int start, final int end) {
        GraphRequest.Callback groupCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                if (graphResponse.getError() == null) {
                    JSONObject object = graphResponse.getJSONObject();

                    if (object != null) {

                        // optString returns an empty string for a missing key, so an absent field
                        // replaces the stored value with an empty string.
                        String name = object.optString("name");

                        if (name != null) {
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

                // The chain continues while start is below end; when start reaches end, this
                // callback runs the database write.
                if (start < end) {
                    try {
                        getGroupNames(start + 1, end);

                    } catch (Exception e) {
                    }
                } else {
                    updateDatabase();
                }
            }
        };

        // When start is at or beyond the list size no request is sent and the database write runs
        // at once; the full sync reaches this branch with start equal to the size.
        if (start < graphObjectList.size()) {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), graphObjectList.get(start).getId(),
                    Group.getParameters(), HttpMethod.GET, groupCallback);

            request.executeAsync();
            
        } else {
            updateDatabase();
        }
    }

    /**
     * Merges stored state into the synced list and saves it behind a non-cancelable progress
     * dialog whose maximum is the list size. For each synced group it copies category id and
     * selected flag from the first stored group whose id matches ignoring case, then saves the
     * whole list with Accessor.Groups.addAll. Finishing clears the spinner and isSyncing.
     */
    private void updateDatabase() {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .content("Updating...")
                .cancelable(false)
                .autoDismiss(false)
                .progress(false, graphObjectList.size(), true)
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
                List<GraphObject> currentGroups = Accessor.Groups.fetchAll(getActivity());

                // The nested search compares every synced id with stored ids until a match, so 200
                // synced and 200 stored groups take up to 40,000 comparisons; groups with no match
                // keep category and selection from parsing.
                for (int i = 0; i < graphObjectList.size(); i++) {
                    for (int j = 0; j < currentGroups.size(); j++) {
                        if (graphObjectList.get(i).getId().equalsIgnoreCase(currentGroups.get(j).getId())) {
                            graphObjectList.get(i).setCategoryId(currentGroups.get(j).getCategoryId());
                            graphObjectList.get(i).setIsSelected(currentGroups.get(j).isSelected());
                            break;
                        }
                    }

                    // Progress runs from 1 to the list size, matching the dialog's maximum.
                    publishProgress(i + 1);
                }

                Accessor.Groups.addAll(getActivity(), graphObjectList);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                progressDialog.dismiss();

                Notification.toast(getActivity(), "sync successful");

                layout.setRefreshing(false);

                isSyncing = false;
            }
        }.execute();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        updateSelection(parent, view, position);
    }

    /**
     * Shows the group at this position of graphObjectList with REFRESH, COPY LINK and GO TO
     * actions; returning true consumes the long press, so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        new MaterialDialog.Builder(getActivity())
                .title(graphObjectList.get(position).getName().toUpperCase(Locale.getDefault()))
                .content(graphObjectList.get(position).getDescription())
                .positiveText("REFRESH")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        try {
                            // With start equal to end, only this group is requested and its
                            // callback then runs updateDatabase, which saves the whole list behind
                            // the progress dialog.
                            getGroupNames(position, position);

                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        ClipboardManager clipboard = (ClipboardManager) getActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE);

                        // The copied text is the group's getFacebookLink() value, labelled
                        // Facebook Link.
                        ClipData clip = ClipData.newPlainText("Facebook Link", graphObjectList.get(position).getFacebookLink());

                        clipboard.setPrimaryClip(clip);

                        Notification.toast(getActivity(), "copied to clipboard");
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);

                        // Only ids longer than five characters open the page; a null or shorter id
                        // shows a toast instead.
                        if (graphObjectList.get(position).getId() != null && graphObjectList.get(position).getId().length() > 5)
                            startWebActivity(getActivity(), graphObjectList.get(position).getFacebookLink(),
                                    graphObjectList.get(position).getName());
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
     * Passes the link and group name as extras under the string keys payment link and page title.
     */
    private void startWebActivity(Context context, String link, String name) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", name);
        context.startActivity(intent);
    }

    /**
     * Toggles the clicked row's flag on the adapter item and on graphObjectList at the same
     * position. Deselecting is always allowed; selecting is refused with the max dialog once the
     * adapter's selection size reaches Settings.getMaxSelections. A closed group is still
     * selected, with a toast showing its privacy.
     */
    private void updateSelection(AdapterView<?> parent, View view, int position) {
        if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) {
            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
            graphObjectList.get(position).setIsSelected(false);

        } else {
            if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity())) {
                ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
                graphObjectList.get(position).setIsSelected(true);

                if (graphObjectList.get(position).isClosed())
                    Notification.toast(getActivity(), graphObjectList.get(position).getPrivacy() + "\n" + "select open groups");

            } else
                showMaximumSelectionDialog();
        }

        // Re-binds the clicked row's view in place so the new state shows without notifying the
        // whole list.
        parent.getAdapter().getView(position, view, null);

        updateUIStates();
    }

    /**
     * Subscription types other than 0 are offered only a video ad. Type 0 with a cap below 50 is
     * offered ad credits or the payment dialog, and at 50 or more only a toast shows. Both ad
     * buttons show an ad only when available is true, otherwise a retry toast.
     */
    private void showMaximumSelectionDialog() {
        if (Subscription.getSubscription(getActivity()).getType() != 0) {
            new MaterialDialog.Builder(getActivity())
                    .content("You have selected maximum groups (" + Settings.getMaxSelections(getActivity())
                            + ") per post.\nWe have a sponsored video ad for you, would like to watch it?")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                            if (available)
                                showAd();

                            else
                                Notification.toast(getActivity(), "unavailable! try again");
                        }
                    })
                    .positiveText("YES")
                    .show();

        } else {
            if (Settings.getMaxSelections(getActivity()) < 50) {
                new MaterialDialog.Builder(getActivity())
                        .title("Remove Ads")
                        .content("Get 10 credits to make +10 more group selections or GO PRO to remove ads and have unlimited selections.")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);

                                if (available)
                                    showAd();

                                else
                                    Notification.toast(getActivity(), "unavailable! try again");
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);

                                // The payment dialog requires a current Facebook profile; without
                                // one the user is asked to log in.
                                if (Profile.getCurrentProfile() != null)
                                    Dialog.showPaymentDialog(getActivity());

                                else
                                    Notification.toast(getActivity(), "Log in to Facebook");
                            }
                        })
                        .negativeText("GO PRO")
                        .positiveText("GET CREDITS")
                        .show();

            } else
                Notification.toast(getActivity(), "max!");
        }
    }

    /**
     * Builds a rewarded video ad for the zone ids string with confirmation and results dialogs and
     * this fragment as listener; the reward arrives in onAdColonyV4VCReward.
     */
    private void showAd() {
        try {
            v4vc_ad = new AdColonyV4VCAd(getActivity().getResources().getString(
                    R.string.zone_ids)).withListener(this).withConfirmationDialog()
                    .withResultsDialog();
            v4vc_ad.show();

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the fab color, the count label and the empty text from the current adapter: accent
     * when any row is selected and accent_light otherwise, a label such as 3/40 Groups, and the
     * empty text only when an adapter exists with no rows. Any exception is swallowed and stops
     * the rest of the update.
     */
    private void updateUIStates() {
        try {
            int color;

            if (isInSelectionMode())
                color = getActivity().getResources().getColor(R.color.accent);

            else
                color = getActivity().getResources().getColor(R.color.accent_light);

            fab.setColorNormal(color);

            if (graphObjectAdapter != null)
                setLabel(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter.getCount()
                        + " Groups");

            else
                setLabel("0/0 Groups");

            if (graphObjectAdapter != null && graphObjectAdapter.getCount() == 0)
                tvEmptyList.setVisibility(View.VISIBLE);

            else
                tvEmptyList.setVisibility(View.GONE);

        } catch (Exception e) {}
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
     * With at least one selected row, tells the host, then opens a preview dialog that lists the
     * selection in its own adapter; rows there can be toggled, and OK passes on only those still
     * selected. Without a selection, or before any adapter exists, it shows a toast.
     */
    private void respondToFabClick() {
        if (graphObjectAdapter != null && isInSelectionMode()) {

            onFabClickListener.onFabClick();

            MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                    .title("Selection")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // OK reads selectedGraphObjectsAdapter only when pressed, which is
                                // after the assignment below that follows show().
                                if (selectedGraphObjectsAdapter.getSelection() != null &&
                                        selectedGraphObjectsAdapter.getSelection().size() > 0) {
                                    startPostActivity(selectedGraphObjectsAdapter.getSelection());
                                } else {
                                    Notification.toast(getActivity(), "Select at least one group");
                                }

                                dialog.dismiss();
                            }

                    }).show();

            // Built from the main adapter's current selection each time the fab opens the preview.
            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(),
                                                graphObjectAdapter.getSelection());

            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggles the preview item without checking the selection cap, then re-binds
                    // its row.
                    if (((GraphObject) parent.getAdapter().getItem(position)).isSelected())
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);

                    else
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);

                    parent.getAdapter().getView(position, view, null);
                }
            });

        } else
            Notification.toast(getActivity(), "Select at least one group");
    }

    /**
     * Saves graphObjectList on a separate thread that is not waited for, builds an Account from
     * the default app and the current profile, and returns the selected groups, alarm position and
     * account as strings in the result intent with code SELECTED_GROUPS before finishing the
     * activity.
     */
    private void startPostActivity(final List<GraphObject> selectedGroups) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Accessor.Groups.update(getActivity(), graphObjectList);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        String appName;

        // Without a default app the account carries the name None and the id 0.
        if (FacebookApp.getDefaultFacebookApp(getActivity()) == null)
            appName = "None";

        else
            appName = FacebookApp.getDefaultFacebookApp(getActivity()).getName();

        String appId;

        if (FacebookApp.getDefaultFacebookApp(getActivity()) == null)
            appId = "0";

        else
            appId = FacebookApp.getDefaultFacebookApp(getActivity()).getId();

        // The defaults describe a logged-out user; a current profile replaces the name, login
        // state, paying flag and picture.
        String userName = "User";
        boolean isLoggedIn = false;
        String userPic = null;
        boolean isPaying = false;
        boolean isInstalled = true;
        try {
            // Initializes the SDK before reading the current profile; any exception is printed and
            // the defaults are kept.
            FacebookSdk.sdkInitialize(getActivity());

            if (Profile.getCurrentProfile() != null) {
                userName = Profile.getCurrentProfile().getName();

                isLoggedIn = true;

                // Only subscription type 1 counts as paying.
                if (Subscription.getSubscription(getActivity()).getType() == 1)
                    isPaying = true;

                else
                    isPaying = false;

                // The profile picture URI is requested at 96 by 96.
                userPic = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Account account = new Account(1, userName, isLoggedIn, userPic, appName,
                appId, isPaying, isInstalled);

        Intent intent = new Intent();
        intent.putExtra("groups", GraphObject.getListAsString(selectedGroups));
        intent.putExtra("alarm_position", alarmPosition);
        intent.putExtra("account", Account.getAsString(account));
        getActivity().setResult(Constant.GroupsActivity.SELECTED_GROUPS, intent);
        getActivity().finish();
    }

    /**
     * Ignores the zone id and any report of no availability, so available only moves from false to
     * true.
     */
    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        if (available)
            this.available = available;
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
        // notShown marks an attempt that ended without playing the ad; the user is asked to retry.
        if (adColonyAd.notShown())
            Notification.toast(getActivity(), "failed! try again");
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {}

    /**
     * Each successful reward adds 10 to the saved max selections, only for subscription type 0; a
     * max of 20 becomes 30.
     */
    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
        if (adColonyV4VCReward.success()) {
            if (Subscription.getSubscription(getActivity()).getType() == 0) {
                Settings.setMaxSelections(getActivity(), Settings.getMaxSelections(getActivity()) + 10);

                Notification.toast(getActivity(), "congrats! +10");
            }
        }
    }

    /**
     * Host-facing search that uses the same adapter filter as the search field, but is refused
     * with a toast while a sync runs; filter errors are printed.
     */
    public void search(String query) {
        if (!isSyncing) {
            try {
                graphObjectAdapter.getFilter().filter(query);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else
            Notification.toast(getActivity(), "Wait...");
    }

    public void setAlarmPosition(int alarmPosition) {
        this.alarmPosition = alarmPosition;
    }
}
