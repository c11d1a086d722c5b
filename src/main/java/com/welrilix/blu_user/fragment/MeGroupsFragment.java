/*
 * Shows the user's stored Facebook groups in a list, lets the user select up to the limit from
 * Settings.getMaxSelections, and hands the selection back to the host activity as its result. On
 * creation, a worker thread reads the stored categories and calls fetchGroups for the saved
 * category; fetchGroups replaces graphObjectList, and populate then builds a new
 * GraphObjectAdapter on the UI thread. Pull-to-refresh runs syncWithServer, which pages through
 * the Graph API "me/groups" edge through the shared callback: onRequestSuccessful appends each
 * page and chains the next request, and updateDatabase writes the merged list at the end. The
 * isSyncing flag, graphRequest, currentPage and pageCounter are shared across these calls and are
 * reset wherever a sync ends. The floating button opens a preview of the selection, and confirming
 * it packs the groups, an Account and alarmPosition into the activity result before finishing the
 * activity.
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
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.ManageMeGroupsActivity;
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
import com.welrilix.blu.helper.MeGroup;
import com.welrilix.blu.helper.Permission;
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
 * Implements the list, click and AdColony listener interfaces itself, so one instance handles row
 * taps, long presses, the floating button and the rewarded video callbacks.
 */
public class MeGroupsFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener {

    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String TAG = "me groups fragment tag";
    private OnFabClickListener onFabClickListener;
    private OnFragmentListener onFragmentListener;
    private View view;
    private GraphObjectAdapter graphObjectAdapter;
    /**
     * Backs the list inside the selection preview dialog; respondToFabClick rebuilds it from the
     * main adapter's selection each time the dialog opens.
     */
    private GraphObjectAdapter selectedGraphObjectsAdapter;
    private FloatingActionButton fab;
    private PullRefreshLayout layout;
    private TextView tvEmptyList;
    /**
     * Backs the main list: populate passes this list to a new GraphObjectAdapter, and selection
     * changes are set on both the adapter item and the entry at the same position here.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    /**
     * Holds either null, so the next sync builds a fresh "me/groups" request, or the next-page
     * request stored by onRequestSuccessful, so syncWithServer continues paging.
     */
    private GraphRequest graphRequest;
    /**
     * Value that toggleSelectAll applies to every row; it flips after each pass, so the calls
     * alternate between selecting and deselecting.
     */
    private boolean select = true;
    protected ListView listView;
    private MaterialEditText etSearch;
    /**
     * A value of 0 makes the first page of a sync clear graphObjectList before adding rows; it is
     * raised for each further page and reset to 0 when paging ends.
     */
    private int currentPage = 0;
    /**
     * Raised and reset together with currentPage in every shown place, so the two stay equal.
     */
    private int pageCounter = 0;
    /**
     * Set for the whole of a sync, from syncWithServer until a success, failure or empty-page path
     * clears it; refresh pulls and search are ignored while it is true.
     */
    private boolean isSyncing = false;
    private boolean isSuccess = false;
    /**
     * Written by mConnReceiver on each connectivity broadcast.
     */
    private boolean isOnline = false;
    private boolean isAdLoaded = false;
    /**
     * Rewarded video ad built by showAd, with this fragment as its listener.
     */
    private AdColonyV4VCAd v4vc_ad;
    // Used to check for changes in network connectivity
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the no-connectivity extra falls back to false and so counts as
            // online.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        }
    };
    /**
     * Shared by the first "me/groups" request and, after being set again on each next-page
     * request, by every later page, so all responses reach onRequestSuccessful or onRequestFailed.
     */
    private GraphRequest.Callback callback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse graphResponse) {
            if (graphResponse.getError() == null) {

                onRequestSuccessful(graphResponse);

            } else {

                onRequestFailed(graphResponse.getError());
            }
        }

    };

    /**
     * Only a true report is stored, so once any zone reports an ad this stays true, and both ad
     * dialogs then call showAd.
     */
    private boolean available = false;
    /**
     * Set by the host through setAlarmPosition and returned unchanged as the "alarm_position"
     * extra.
     */
    private int alarmPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Because the instance is retained, onCreate and onDestroy run once, while onCreateView
        // and onDestroyView repeat for each new host.
        super.onCreate(savedInstanceState);
        // retain fragment on screen rotation
        setRetainInstance(true);

        // If a string resource is missing, configure throws before the listeners are added, so the
        // fragment then gets no AdColony callbacks.
        try {

            // Reads the client options, app id and zone ids from string resources; the same zone
            // ids string is passed to AdColonyV4VCAd in showAd.
            AdColony.configure(getActivity(), getActivity().getResources().getString(R.string.client_options), getActivity().getResources().getString(R.string.app_id), getActivity().getResources().getString(R.string.zone_ids));

            // Registered once here and removed in onDestroy, which matches the retained lifecycle.
            AdColony.addV4VCListener(this);

            AdColony.addAdAvailabilityListener(this);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    // Called to have the fragment instantiate its user interface view.
    // This is optional, and non-graphical fragments can return null
    // (which is the default implementation). This will be called between
    // onCreate(Bundle) and onActivityCreated(Bundle).
    // If you return a View from here, you will later be called in onDestroyView()
    // when the view is being released.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host of a retained fragment changes on recreation. It must implement
        // OnFabClickListener and OnFragmentListener, or these casts throw ClassCastException.
        onFabClickListener = (OnFabClickListener) getActivity();

        onFragmentListener = (OnFragmentListener) getActivity();

        // Inflated with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_main, container, false);

        // Lets the host's menu items reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Must run after both casts and the inflate: it looks up views in view, and setLabel calls
        // onFragmentListener.
        initialise();

        // Played here and again in every onResume.
        animateFab();

        // The spinner stays on until fetchGroups posts its result to the UI thread.
        layout.setRefreshing(true);

        // Hidden while loading so the empty message does not flash before populate decides whether
        // the list is empty.
        tvEmptyList.setVisibility(View.GONE);

        // Reads categories off the UI thread; fetchGroups then starts its own worker thread for
        // the group query.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 1);
                final List<String> categoryTitles = new ArrayList<>();
                // Titles start with two fixed entries, so title index i maps to categoryList.get(i
                // - 2) in fetchGroups. For example, title index 4 is categoryList.get(2).
                categoryTitles.add("All");
                categoryTitles.add("Unclassified");

                // A null or empty category list still leaves the two fixed titles, so only
                // positions 0 and 1 can be chosen.
                if (categoryList != null && categoryList.size() > 0) {

                    for (int i = 0; i < categoryList.size(); i++) {

                        categoryTitles.add(categoryList.get(i).getName());

                    }
                }

                // A saved index is reused only while it is below categoryTitles.size(); otherwise
                // the list opens on "All" (index 0).
                fetchGroups(categoryList, Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0);

            }
        }).start();

        // Unregistered in onDestroyView.
        getActivity().registerReceiver(mConnReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return view;
    }


    /**
     * Bounces the floating button in over 1500 ms; any failure from the animation library is only
     * printed.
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

        // Paired with AdColony.resume in onResume so ad playback follows the fragment's
        // visibility.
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

        // Paired with the registerReceiver call in onCreateView, which runs again for each new
        // view.
        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listeners added in onCreate, which runs once for the retained instance.
        AdColony.removeV4VCListener(this);

        AdColony.removeAdAvailabilityListener(this);
    }

    // This hook is called whenever an item in your options menu is selected.  The default implementation simply returns false
    // to have the normal processing happen (calling the item's Runnable
    // or sending a message to its Handler as appropriate).  You can use this
    // method for any items for which you would like to do processing without
    // those other facilities.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True marks the item as handled here; the select-all item sets it to false after
        // toggling, so normal menu processing still goes on.
        boolean retVal = true;
        switch (item.getItemId()) {

            case R.id.action_search:

                toggleSearchBar();

                break;

            case R.id.action_sort:

                sort();

                break;

            case R.id.action_select_all:

                toggleSelectAll();

                retVal = false;

                break;


            case R.id.action_categories:

                // Subscription type 0 gets the feature-limited dialog instead of the category
                // picker.
                if (Subscription.getSubscription(getActivity()).getType() != 0) {

                    showCategoriesDialog();

                } else {

                    Dialog.showFeatureLimitedDialog(getActivity(), "Groups I admin Management");

                }

                break;

            default:

                retVal = super.onOptionsItemSelected(item);

                break;
        }

        return retVal;
    }

    /**
     * Reads the categories again on the calling thread so the titles match what is stored now,
     * using the same two fixed titles as onCreateView.
     */
    private void showCategoriesDialog() {

        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 1);
        final List<String> categoryTitles = new ArrayList<>();
        categoryTitles.add("All");
        categoryTitles.add("Unclassified");

        if (categoryList != null && categoryList.size() > 0) {

            for (int i = 0; i < categoryList.size(); i++) {

                categoryTitles.add(categoryList.get(i).getName());

            }
        }

        String[] titles = new String[categoryTitles.size()];
        categoryTitles.toArray(titles);

        // Single-choice dialog over the titles; choosing a row loads that category at once, and
        // the MANAGE button opens the category manager.
        new MaterialDialog.Builder(getActivity())
                .items(titles)
                .itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, final int which, CharSequence charSequence) {

                        // Saved before the load so a later onCreateView opens the same category.
                        Settings.setLastCategorySelected(getActivity(), which);

                        layout.setRefreshing(true);

                        tvEmptyList.setVisibility(View.GONE);

                        // Passes the list read just above, so positions of 2 or more index the
                        // categories this dialog showed.
                        fetchGroups(categoryList, which);

                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        super.onPositive(dialog);

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        // The negative button is labelled MANAGE below and opens
                        // ManageMeGroupsActivity instead of cancelling.
                        startManageMeGroupsActivity();

                    }
                })
                .negativeText("MANAGE")
                .positiveText("OK")
                .show();


    }

    /**
     * Index 0 loads every stored group, 1 loads category id 0 ("Unclassified"), and anything
     * higher loads categoryList.get(position - 2). Each load replaces graphObjectList on a worker thread;
     * the spinner, title and list are then updated on the UI thread.
     */
    private void fetchGroups(final List<Category> categoryList, final int position) {

        switch (position) {

            case 0:

                new Thread(new Runnable() {

                    @Override

                    public void run() {

                        // The query runs on this worker thread; only the spinner, title and
                        // adapter changes go to the UI thread.
                        graphObjectList = Accessor.MeGroups.fetchAll(getActivity());

                        getActivity().runOnUiThread(new Runnable() {

                            @Override

                            public void run() {

                                layout.setRefreshing(false);

                                // The host shows the category name, here the fixed "All" title.
                                onFragmentListener.onCategoryChange("All");

                                // Rebuilds the adapter from the list just loaded, after trimming
                                // selections to the current cap.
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

                        graphObjectList = Accessor.MeGroups.fetchAll(getActivity(), 0);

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

                        // Offset by the two fixed titles: position 2 is categoryList.get(0).
                        graphObjectList = Accessor.MeGroups.fetchAll(getActivity(), categoryList.get(position - 2).getId());


                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                layout.setRefreshing(false);

                                // Reads the name from the same list and offset as the query, so
                                // the title matches the loaded category.
                                onFragmentListener.onCategoryChange(categoryList.get(position - 2).getName());

                                populate();

                            }
                        });

                    }
                }).start();

                break;

        }

    }

    /**
     * Starts the category manager from the dialog's MANAGE button.
     */
    private void startManageMeGroupsActivity() {

        Intent intent = new Intent(getActivity(), ManageMeGroupsActivity.class);

        getActivity().startActivity(intent);

    }

    /**
     * Public so the host can show or hide the bar; each state change is reported through
     * onFragmentListener.isSearching.
     */
    public void toggleSearchBar() {

        // get components
        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
        if (llSearch.getVisibility() == View.VISIBLE) {

            // reset search filter
            etSearch.setText("");

            // hide search bar
            llSearch.setVisibility(View.GONE);

            onFragmentListener.isSearching(false);

        } else {

            llSearch.setVisibility(View.VISIBLE);

            onFragmentListener.isSearching(true);

        }

    }

    /**
     * Sorts the main adapter with GraphObject.GraphObjectComparator; any exception is swallowed,
     * for example when no adapter has been built yet.
     */
    private void sort() {

        try {

            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());

        } catch (Exception e) {

        }

    }

    /**
     * Selects every row on the UI thread, which shows them, or deselects them on the next call.
     * Selecting stops at the first row that would go past the cap.
     */
    private void toggleSelectAll() {
        // nothing loaded yet
        if (graphObjectAdapter == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // traverse through list and select accordingly
                for (int i = 0; i < graphObjectAdapter.getCount(); i++) {

                    // The cap is checked only while selecting; when deselecting, the check is
                    // skipped so every row is cleared.
                    if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity()) || !select) {

                        // get item at i and set isSelected to value of select
                        graphObjectAdapter.getItem(i).setIsSelected(select);

                        // get item at i and set isSelected to value of select
                        graphObjectList.get(i).setIsSelected(select);

                        // notify changes have been made
                        getActivity().runOnUiThread(new Runnable() {
                            // Once per row, on the main thread.
                            @Override
                            public void run() {
                                graphObjectAdapter.notifyDataSetChanged();
                            }
                        });

                    } else {

                        break;

                    }
                }

                // After a select pass this becomes false, so the check below shows the
                // maximum-selection dialog; after a deselect pass it becomes true and no dialog
                // appears.
                select = !select;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!select) {

                            showMaximumSelectionDialog();

                        }

                        // Recolours the button and refreshes the "selected/total" label after the
                        // pass.
                        updateUIStates();
                    }
                });

            }
        });

    }

    /**
     * Looks up the list, search field, floating button and refresh layout in the inflated view and
     * wires their listeners; onCreateView calls it once per new view.
     */
    private void initialise() {

        // get components
        listView = (ListView) view.findViewById(R.id.scroll);

        // set listeners for items
        listView.setOnItemClickListener(this);

        listView.setOnItemLongClickListener(this);

        // get components
        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);

        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    // Filters on every keystroke; exceptions, such as typing before any adapter
                    // exists, are swallowed.
                    graphObjectAdapter.getFilter().filter(s);

                } catch (Exception e) {


                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // set label to "0/0 my groups"
        setLabel("0/0 my groups");

        // get components
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // set icon to done
        fab.setImageResource(R.mipmap.ic_action_done);
        // set fab click listener
        fab.setOnClickListener(this);

        // get component
        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        // Material spinner style for the pull-to-refresh indicator.
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);

        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Keeps a second pull from starting a sync while one is paging; such a pull does
                // nothing here.
                if (!isSyncing) {

                    tvEmptyList.setVisibility(View.GONE);

                    // sync with server
                    syncWithServer();

                }

            }
        });

    }

    /**
     * The host owns the label; this fragment only passes the text.
     */
    private void setLabel(String label) {

        onFragmentListener.onDataChange(label);

    }

    /**
     * Trims selections on a worker thread, then builds, sets and sorts a new adapter on the UI
     * thread and refreshes the label and empty-list text; any exception is swallowed.
     */
    private void populate() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // deselect items beyond the max selections
                    updateSelectedStateInRelationToMaxSelectable();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);

                            listView.setAdapter(graphObjectAdapter);

                            sort();

                            updateUIStates();
                        }
                    });

                } catch (Exception e) {

                }

            }
        }).start();

    }

    /**
     * Keeps the first selected rows in list order, up to the cap, and clears every selected row
     * after them. With a cap of 2 and flags [true, false, true, true], the counter reaches 2 at
     * index 2, so index 3 is cleared, giving [true, false, true, false].
     */
    private void updateSelectedStateInRelationToMaxSelectable() {

        int selectedCounter = 0;

        for (int i = 0; i < graphObjectList.size(); i++) {

            if (selectedCounter >= Settings.getMaxSelections(getActivity())) {

                graphObjectList.get(i).setIsSelected(false);

            } else if (graphObjectList.get(i).isSelected()) {

                selectedCounter++;

            }

        }

    }

    /**
     * Throws if no adapter exists yet; respondToFabClick checks for null first, and updateUIStates
     * catches the exception.
     */
    private boolean isInSelectionMode() {

        return graphObjectAdapter.getSelection().size() > 0;

    }

    /**
     * Starts or continues paging: a null graphRequest means a new "me/groups" request, and a
     * non-null one is the next page stored by onRequestSuccessful.
     */
    private void syncWithServer() {

        isSyncing = true;

        // create graph request for groups
        if (graphRequest == null) {

            // The fields requested come from MeGroup.getParameters(), and responses go to the
            // shared callback.
            graphRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/groups",
                    MeGroup.getParameters(),
                    HttpMethod.GET,
                    callback);

        }

        // check if permission is approved
        if (Permission.isPermissionApproved(getActivity(), R.string.perm_managed_groups)) {

            // call request
            graphRequest.executeAsync();

        } else {

            // Without the permission the sync ends here: the empty message is shown, the spinner
            // and flag are reset, and the user is asked to grant it.
            tvEmptyList.setVisibility(View.VISIBLE);

            // reset
            layout.setRefreshing(false);

            // reset
            isSyncing = false;

            showRequestPermissionDialog();

        }

    }

    /**
     * One-button prompt; tapping OK starts the Facebook read-permission request for managed
     * groups.
     */
    private void showRequestPermissionDialog() {

        new MaterialDialog.Builder(getActivity())
                .content("Allow BLU to access your Facebook groups that you manage?")
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // request permission
                        requestPermission(R.string.perm_managed_groups);

                    }
                })
                .show();

    }

    private void requestPermission(int permission) {

        List<String> permissions = new ArrayList<>();
        // The permission is passed as a string resource id and resolved to its text here.
        permissions.add(getResources().getString(permission));

        // Runs the Facebook login flow with the host activity, which receives its result.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);

    }

    /**
     * Refreshes names for rows start to end one request at a time, each callback starting the
     * next. A long press calls it with (3, 3): one request for row 3, then start equals end, so it
     * shows the toast and resets the sync state.
     */
    private void getGroupNames(final int start, final int end) {

        GraphRequest.Callback groupCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {

                if (graphResponse.getError() == null) {

                    JSONObject jsonObject = graphResponse.getJSONObject();

                    if (jsonObject != null) {

                        String name = jsonObject.optString("name");

                        if (name != null) {

                            // Writes the name both to the list entry and to the adapter item at
                            // the same index, then redraws the list.
                            graphObjectList.get(start).setName(name);
                            graphObjectAdapter.getItem(start).setName(name);
                            graphObjectAdapter.notifyDataSetChanged();

                        }

                    }

                }

                // Moves on to the next row even when this request failed, so one bad group does
                // not stop the run.
                if (start < end) {

                    try {

                        getGroupNames(start + 1, end);

                    } catch (Exception e) {

                    }

                } else {

                    try {
                        // notify
                        Notification.toast(getActivity(), "sync completed");

                        // reset
                        layout.setRefreshing(false);

                    } catch (Exception e) {

                    }

                    // reset
                    isSyncing = false;

                }

            }
        };

        // An index past the end of the list sends no request and ends the run at once with the
        // same toast and reset.
        if (start < graphObjectList.size()) {

            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), graphObjectList.get(start).getId(), Group.getParameters(), HttpMethod.GET, groupCallback);

            request.executeAsync();

        } else {
            // notify
            Notification.toast(getActivity(), "sync completed");

            // reset
            try {
                layout.setRefreshing(false);

            } catch (Exception e) {

            }

            // reset
            isSyncing = false;

        }

    }

    /**
     * A non-empty "data" array is parsed on a background task and added on the UI thread, then the
     * next page is requested or the database is updated; an empty array ends paging.
     */
    private void onRequestSuccessful(final GraphResponse graphResponse) {

        try {

            // A response without a JSON object or a "data" array ends in the JSONException branch
            // below, which reports "sync failed".
            final JSONArray list = graphResponse.getJSONObject().getJSONArray("data");

            if (list.length() > 0) {

                // Parsing happens in doInBackground, and graphObjectList is changed only in
                // onPostExecute, which runs on the UI thread.
                new AsyncTask() {
                    // this page's groups, put into graphObjectList on the UI thread as it backs
                    // the list shown
                    private final List<GraphObject> page = new ArrayList<>();

                    @Override
                    protected Object doInBackground(Object[] params) {

                        for (int i = 0; i < list.length(); i++) {

                            JSONObject jsonObject;

                            try {

                                jsonObject = list.getJSONObject(i);

                                String name = jsonObject.optString("name");

                                String id = jsonObject.optString("id");

                                String privacy = jsonObject.optString("privacy");

                                String description = jsonObject.optString("description");

                                final String imageUrl = "";

                                // New rows start unselected with category 0; updateDatabase later
                                // copies the stored category and selection onto rows whose id is
                                // already stored.
                                page.add(new GraphObject(id, name.trim(), imageUrl, false, 0, privacy, description));

                            } catch (JSONException e) {

                            }
                        }

                        return null;

                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);

                        // Only the first page of a sync clears the old rows, so the sync replaces
                        // the list while later pages append to it.
                        if (currentPage == 0) {

                            // reset
                            graphObjectList.clear();

                        }

                        graphObjectList.addAll(page);

                        // Refreshes the current adapter at once, before populate replaces it
                        // below.
                        if (graphObjectAdapter != null) graphObjectAdapter.notifyDataSetChanged();

                        // check page counter against current page
                        if (pageCounter == currentPage) {

                            try {

                                // call populate
                                populate();

                            } catch (Exception e) {

                            }

                        }

                        // get next page
                        graphRequest = graphResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

                        if (graphRequest != null) {

                            // increase
                            currentPage++;
                            pageCounter++;

                            // The paged request needs the shared callback again so its response
                            // also reaches onRequestSuccessful.
                            graphRequest.setCallback(callback);
                            layout.setRefreshing(true);

                            isSyncing = true;

                            // graphRequest is not null now, so syncWithServer sends this next-page
                            // request instead of building a new one.
                            syncWithServer();

                        } else {

                            // reset
                            currentPage = 0;
                            pageCounter = 0;

                            // Last page reached: the counters are reset and updateDatabase
                            // finishes the sync, clearing isSyncing when it is done.
                            updateDatabase();
                        }

                    }
                }.execute();


            } else {
                // notify
                Notification.toast(getActivity(), "no more data");

                // The sync ends here as after the last page, so the next one starts from the first.
                graphRequest = null;
                currentPage = 0;
                pageCounter = 0;

                // Writes only when some rows were collected; an empty first page leaves the stored
                // groups as they are.
                if (graphObjectList.size() > 0) {

                    updateDatabase();

                }

                // reset
                try {
                    layout.setRefreshing(false);

                } catch (Exception e) {

                }

                // reset
                isSyncing = false;

            }

        } catch (JSONException e) {

            // notify user
            Notification.toast(getActivity(), "sync failed");

            // reset
            try {
                layout.setRefreshing(false);

            } catch (Exception ex) {

            }

            // reset
            isSyncing = false;

        }
    }

    /**
     * Merges each synced group with its stored row in Accessor.MeGroups (same id, ignoring case) to
     * keep its category and selection. It then writes the list to Accessor.MeGroups. The progress
     * dialog cannot be cancelled, so the user waits for the write.
     */
    private void updateDatabase() {

        // Determinate progress with a maximum equal to the number of groups to merge.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .content("Updating...")
                .cancelable(false)
                .autoDismiss(false)
                .progress(false, graphObjectList.size(), true)
                .build();

        // Merges and writes on a background thread and reports the row count as progress; the
        // dialog is closed and the sync ends in onPostExecute.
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
                // iterate through me groups
                // get all groups
                List<GraphObject> currentGroups = Accessor.MeGroups.fetchAll(getActivity());

                for (int i = 0; i < graphObjectList.size(); i++) {

                    for (int j = 0; j < currentGroups.size(); j++) {

                        // Ids are compared ignoring case, so "AbC" and "abc" count as the same
                        // group.
                        if (graphObjectList.get(i).getId().equalsIgnoreCase(currentGroups.get(j).getId())) {

                            graphObjectList.get(i).setCategoryId(currentGroups.get(j).getCategoryId());

                            graphObjectList.get(i).setIsSelected(currentGroups.get(j).isSelected());

                            // Stops at the first stored match, so for a duplicate stored id only
                            // its first row gives the category and selection.
                            break;

                        }

                    }

                    // Reports the count done so far: with 120 groups the last update is 120, which
                    // fills the bar to its maximum.
                    publishProgress(i + 1);

                }

                // Writes the merged list after the loop, so the restored categories and selections
                // are saved with the fresh names.
                Accessor.MeGroups.addAll(getActivity(), graphObjectList);

                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);

                // autoDismiss is off, so the dialog stays until this explicit call.
                progressDialog.dismiss();

                // notify
                Notification.toast(getActivity(), "sync successful");

                // reset
                layout.setRefreshing(false);

                isSyncing = false;
            }
        }.execute();

    }

    /**
     * Shows the SDK's user message when it is longer than five characters, otherwise "sync
     * failed"; a five-character message such as "Error" or a null message, which throws and is
     * caught, both give the default.
     */
    private void onRequestFailed(FacebookRequestError error) {

        String errorMessage = "sync failed";
        try {

            if (error.getErrorUserMessage().length() > 5) {

                errorMessage = error.getErrorUserMessage();

            }

        } catch (Exception e) {


        }

        // notify
        Notification.toast(getActivity(), errorMessage);

        // reset
        try {
            layout.setRefreshing(false);

        } catch (Exception e) {

        }

        // Refreshes the label and empty-list text from whatever adapter is present.
        updateUIStates();

        // reset
        isSyncing = false;

    }

    /**
     * Returns null for every id and object; it is protected so a subclass can override it.
     */
    protected String getImageUrl(String id, JSONObject jsonObject) {


        return null;
    }

    /**
     * A tap toggles the row's selection subject to the cap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // set selection
        updateSelection(parent, view, position);

    }

    /**
     * A long press shows the group's name in upper case for the default locale and its
     * description, with REFRESH, COPY LINK and GO TO actions; returning true consumes the press so
     * no tap is reported as well.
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

                            // Refreshes only this row's name, through the same chained request as
                            // a full name refresh.
                            getGroupNames(position, position);

                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                        // Copies the group's Facebook link as plain text labelled "Facebook Link".
                        ClipData clip = ClipData.newPlainText("Facebook Link", graphObjectList.get(position).getFacebookLink());

                        clipboard.setPrimaryClip(clip);

                        // notify user
                        Notification.toast(getActivity(), "copied to clipboard");

                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);

                        // Opens the link only when the id is non-null and longer than five
                        // characters; otherwise only the toast is shown.
                        if (graphObjectList.get(position).getId() != null && graphObjectList.get(position).getId().length() > 5) {

                            startWebActivity(getActivity(), graphObjectList.get(position).getFacebookLink(), graphObjectList.get(position).getName());

                        } else {

                            Notification.toast(getActivity(), "link unavailable!");

                        }

                    }
                })
                .negativeText("COPY LINK")
                .neutralText("GO TO")
                .show();

        return true;
    }

    /**
     * Opens WebActivity with the link and title under the extra keys "payment link" and "page
     * title".
     */
    private void startWebActivity(Context context, String link, String title) {

        Intent intent = new Intent(context, WebActivity.class);

        intent.putExtra("payment link", link);

        intent.putExtra("page title", title);

        context.startActivity(intent);

    }

    /**
     * Deselecting is always allowed; selecting needs the adapter's selection count to be below the
     * cap, otherwise the maximum-selection dialog appears and nothing changes.
     */
    private void updateSelection(AdapterView<?> parent, View view, int position) {

        if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) {

            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);

            graphObjectList.get(position).setIsSelected(false);

        } else {

            if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity())) {

                ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);

                graphObjectList.get(position).setIsSelected(true);

            } else {

                // show dialog
                showMaximumSelectionDialog();

            }
        }

        // notify changes have been made
        parent.getAdapter().getView(position, view, null);

        // update state of UI
        updateUIStates();
    }

    /**
     * Non-zero subscription types are offered a video ad. Type 0 below a cap of 50 is offered
     * credits through the ad or the payment dialog, and at 50 or more only sees "max!". A type 0
     * user with a cap of 40 gets the offer, and after one reward (cap 50) only the toast.
     */
    private void showMaximumSelectionDialog() {

        if (Subscription.getSubscription(getActivity()).getType() != 0) {

            new MaterialDialog.Builder(getActivity())
                    .content("You have selected maximum groups (" + Settings.getMaxSelections(getActivity()) + ") per post.\nWe have a sponsored video ad for you, would like to watch it?")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                            // Relies on the availability flag set by
                            // onAdColonyAdAvailabilityChange; without a report the user is asked
                            // to try again.
                            if (available) {

                                showAd();

                            } else {

                                Notification.toast(getActivity(), "unavailable! try again");

                            }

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

                                if (available) {

                                    showAd();

                                } else {

                                    Notification.toast(getActivity(), "unavailable! try again");

                                }

                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);

                                // The payment dialog needs a logged-in Facebook profile.
                                if (Profile.getCurrentProfile() != null) {

                                    Dialog.showPaymentDialog(getActivity());

                                } else {

                                    Notification.toast(getActivity(), "Log in to Facebook");

                                }

                            }

                        })
                        .negativeText("GO PRO")
                        .positiveText("GET CREDITS")
                        .show();

            } else {

                Notification.toast(getActivity(), "max!");

            }

        }

    }

    /**
     * Builds the rewarded ad with confirmation and results dialogs; its reward comes back through
     * onAdColonyV4VCReward.
     */
    private void showAd() {

        try {

            // instantiate ad
            v4vc_ad = new AdColonyV4VCAd(getActivity().getResources().getString(R.string.zone_ids)).withListener(this).withConfirmationDialog().withResultsDialog();

            v4vc_ad.show();

        } catch (Resources.NotFoundException e) {

            e.printStackTrace();

        }

    }

    /**
     * The button uses the accent colour while any row is selected and the light accent otherwise;
     * the label reads "selected/total my groups", such as "3/42 my groups"; the empty message
     * shows only when an adapter exists with zero rows. Any exception is swallowed.
     */
    private void updateUIStates() {

        try {

            int colorPrimary;

            // check if any items are selected
            if (isInSelectionMode()) {

                colorPrimary = getActivity().getResources().getColor(R.color.accent);

            } else {
                // get default
                colorPrimary = getActivity().getResources().getColor(R.color.accent_light);
            }

            // set state of fab
            fab.setColorNormal(colorPrimary);

            // check if adapter is not null
            if (graphObjectAdapter != null) {

                // update title to reflect number of selections and list count
                setLabel(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter.getCount() + " my groups");

            } else {

                setLabel("0/0 my groups");

            }

            if (graphObjectAdapter != null && graphObjectAdapter.getCount() == 0) {

                // set visibility
                tvEmptyList.setVisibility(View.VISIBLE);

            } else {

                // set visibility
                tvEmptyList.setVisibility(View.GONE);

            }

        } catch (Exception e) {

        }

    }

    // Called when a view has been clicked.
    @Override
    public void onClick(View v) {


        // Only the floating button is handled; other views do nothing.
        switch (v.getId()) {

            case R.id.fab:

                respondToFabClick();

                break;

            default:

                break;

        }

    }


    /**
     * Opens a preview of the selected groups only when an adapter exists and at least one row is
     * selected; otherwise it shows a toast.
     */
    private void respondToFabClick() {

        // check if is in selection mode
        if (graphObjectAdapter != null && isInSelectionMode()) {

            // The host is told before the dialog opens.
            onFabClickListener.onFabClick();

            // create dialog
            final MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                    .title("Selection")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            // check that actually selected atleast 1
                            if (selectedGraphObjectsAdapter.getSelection() != null && selectedGraphObjectsAdapter.getSelection().size() > 0) {

                                // call start post activity here
                                startPostActivity(selectedGraphObjectsAdapter.getSelection());

                            } else {

                                Notification.toast(getActivity(), "Select at least one group");

                            }

                            // dismiss
                            dialog.dismiss();

                        }
                    })
                    .show();

            // instantiate adapter
            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(), graphObjectAdapter.getSelection());

            // get ListView and set adapter
            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id.scroll);

            lvObjects.setAdapter(selectedGraphObjectsAdapter);

            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // set selection
                    if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) {

                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);

                    } else {

                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);

                    }

                    // notify changes have been made
                    parent.getAdapter().getView(position, view, null);

                }
            });


        } else {

            Notification.toast(getActivity(), "Select at least one group");

        }

    }

    /**
     * Saves the current selection states on a worker thread, then builds the account details and
     * returns them with the chosen groups as the activity result.
     */
    private void startPostActivity(final List<GraphObject> selectedMeGroups) {

        new Thread(new Runnable() {

            @Override

            public void run() {

                // update selection states
                try {
                    // Runs alongside the finish call below; a failure is only printed.
                    Accessor.MeGroups.update(getActivity(), graphObjectList);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }).start();

        // add current facebook app name and id
        String facebookAppName;
        String facebookAppId;

        String name = "User";
        String imageUrl = null;

        // check if null
        if (FacebookApp.getDefaultFacebookApp(getActivity()) == null) {

            facebookAppName = "None";

        } else {

            facebookAppName = FacebookApp.getDefaultFacebookApp(getActivity()).getName();

        }

        // check if null
        if (FacebookApp.getDefaultFacebookApp(getActivity()) == null) {

            facebookAppId = "0";

        } else {

            facebookAppId = FacebookApp.getDefaultFacebookApp(getActivity()).getId();

        }

        // create account
        boolean isLoggedIn = false;

        boolean isPremium = false;

        boolean isInstalled = true;

        try {

            // initialise SDK
            FacebookSdk.sdkInitialize(getActivity());

            if (Profile.getCurrentProfile() != null) {
                // get name
                name = Profile.getCurrentProfile().getName();

                isLoggedIn = true;

                // Only subscription type 1 counts as premium.
                if (Subscription.getSubscription(getActivity()).getType() == 1) {

                    isPremium = true;

                } else {

                    isPremium = false;

                }

                // get image url
                imageUrl = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        Account account = new Account(Constant.Account.ACCOUNT_ID, name, isLoggedIn, imageUrl, facebookAppName, facebookAppId, isPremium, isInstalled);

        Intent intent = new Intent();

        // Groups and account are sent as strings from their own helpers, together with the alarm
        // position set by the host.
        intent.putExtra("me_groups", GraphObject.getListAsString(selectedMeGroups));

        intent.putExtra("account", Account.getAsString(account));

        intent.putExtra("alarm_position", alarmPosition);

        // Result code Constant.MeGroupsActivity.SELECTED_ME_GROUPS marks a completed selection;
        // the host activity finishes right after.
        getActivity().setResult(Constant.MeGroupsActivity.SELECTED_ME_GROUPS, intent);

        getActivity().finish();

    }

    /**
     * A false report does not clear the flag, so availability stays true once seen.
     */
    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {

        if (available) {

            this.available = available;

        }

    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {

        // An ad attempt that was never shown only produces a toast.
        if (adColonyAd.notShown()) {

            Notification.toast(getActivity(), "failed! try again");

        }


    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {


    }

    /**
     * Only subscription type 0 gains ten extra selections per completed video, so a cap of 20
     * becomes 30.
     */
    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {

        if (adColonyV4VCReward.success()) {

            if (Subscription.getSubscription(getActivity()).getType() == 0) {

                // congrats
                Settings.setMaxSelections(getActivity(), Settings.getMaxSelections(getActivity()) + 10);

                Notification.toast(getActivity(), "congrats! +10");

            }

        }

    }

    /**
     * Public entry for the host's search; it is ignored with a toast during a sync, and a missing
     * adapter is only printed.
     */
    public void search(String key) {

        if (!isSyncing) {

            // call filter
            try {

                graphObjectAdapter.getFilter().filter(key);

            } catch (Exception e) {

                e.printStackTrace();

            }

        } else {

            // notify
            Notification.toast(getActivity(), "Wait...");

        }

    }

    /**
     * Stored for startPostActivity, which returns it under "alarm_position".
     */
    public void setAlarmPosition(int alarmPosition) {

        this.alarmPosition = alarmPosition;

    }

}
