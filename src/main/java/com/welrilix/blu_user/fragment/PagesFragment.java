/*
 * Shows the user's Facebook pages from the local database, filtered by a chosen category, and lets
 * the user pick pages up to a selection cap before handing the picks back to the host activity as
 * a result. Pull-to-refresh walks the Graph API "me/likes" listing one page of results at a time,
 * gathering entries into graphObjectList. After the last page it copies stored category and
 * selection state onto matching ids and writes the list back. graphObjectList backs the on-screen
 * adapter, and isSyncing, currentPage and pageCounter coordinate the sync chain. Rewarded video
 * ads raise the cap for free-tier users.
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
import com.welrilix.blu_user.ManagePagesActivity;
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
import com.welrilix.blu.helper.Page;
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
 * Serves as its own listener for list clicks and long presses, the FAB, and the AdColony ad,
 * availability and reward callbacks.
 */
public class PagesFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnClickListener, AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener {

    public static final String TAG = "pages fragment tag";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    protected ListView listView;
    /**
     * Backs the main adapter. Adapter position i and index i here are the same page. fetchPages
     * replaces the whole list, and a sync clears it and refills it page by page.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    private GraphObjectAdapter graphObjectAdapter;
    /**
     * Built in respondToFabClick from the current selection, and read when that dialog's OK is
     * pressed.
     */
    private GraphObjectAdapter selectedGraphObjectsAdapter;
    private PullRefreshLayout layout;
    /**
     * Direction of the next toggleSelectAll pass: true selects, false deselects. Flipped after
     * every pass.
     */
    private boolean select = true;
    /**
     * Number of Graph result pages received in the running sync. 0 means the next page received
     * replaces graphObjectList instead of adding to it.
     */
    private int currentPage = 0;
    /**
     * Incremented and reset together with currentPage, so the two stay equal and populate runs
     * after every page received.
     */
    private int pageCounter = 0;
    /**
     * Pending Graph request. Null means the next sync starts from the first page. Otherwise it
     * holds the next-page request taken from the previous response.
     */
    private GraphRequest graphRequest;
    /**
     * Set while a sync chain or a page-name refresh is running. Refresh and search are ignored
     * while it is set.
     */
    private boolean isSyncing = false;
    private boolean isSuccess = false;
    private MaterialEditText etSearch;
    private View view;
    private TextView tvEmptyList;
    private FloatingActionButton fab;
    private OnFragmentListener onFragmentListener;
    private OnFabClickListener onFabClickListener;
    private boolean isOnline = false;
    private boolean isAdLoaded = false;
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            // A broadcast without the no-connectivity extra counts as online, because the default
            // passed is false.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };
    private AdColonyV4VCAd v4vc_ad;
    /**
     * Set only to true, by onAdColonyAdAvailabilityChange, so once any zone reports an ad it stays
     * true. The max-selection dialogs check it before calling showAd.
     */
    private boolean available = false;
    /**
     * Shared by the first-page request and every next-page request, which gets it through
     * setCallback, so every page lands in onRequestSuccessful or onRequestFailed.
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
     * Returned unchanged in the result intent. The host sets it through setAlarmPosition.
     */
    private int alarmPosition = 0;

    public PagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With the instance retained, onCreate and onDestroy run once per fragment rather than
        // once per activity, so AdColony is configured and listeners are added once.
        super.onCreate(savedInstanceState);
        // Retained so the list, counters and sync flags survive configuration changes.
        this.setRetainInstance(true);

        try {
            // A missing string resource is caught and only printed. AdColony then reports no
            // availability, and the ad offer says "unavailable! try again".
            AdColony.configure(getActivity(), getActivity().getResources().getString(R.string.client_options), getActivity().getResources().getString(R.string.app_id), getActivity().getResources().getString(R.string.zone_ids));
            AdColony.addV4VCListener(this);
            AdColony.addAdAvailabilityListener(this);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host of a retained fragment changes on recreation. It must implement both
        // OnFabClickListener and OnFragmentListener, or these casts throw.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // Needed so this fragment receives onOptionsItemSelected for the host's menu items.
        setHasOptionsMenu(true);
        // Must run before the next lines, because it finds fab, layout and tvEmptyList in the
        // inflated view.
        initialise();

        animateFab();
        // Stays spinning until the UI runnable posted by fetchPages stops it.
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Categories are read off the UI thread. The fixed first two titles mean title
                // index n maps to categoryList.get(n - 2) for n of 2 or more, the same mapping
                // fetchPages uses.
                final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 2);
                final List<String> categoryTitles = new ArrayList<>();
                categoryTitles.add("All");
                categoryTitles.add("Unclassified");
                if (categoryList != null && categoryList.size() > 0) {
                    for (int i = 0; i < categoryList.size(); i++) {
                        categoryTitles.add(categoryList.get(i).getName());
                    }
                }
                // The saved index is kept only while it is below the number of titles,
                // otherwise it falls back to 0 ("All"). With 3 categories (5 titles), a saved 5
                // becomes 0 and a saved 2 loads categoryList.get(0).
                int selected = Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0;
                // Called from this worker thread, fetchPages still starts its own thread and posts
                // its result back to the UI thread.
                fetchPages(categoryList, selected);
            }
        }).start();

        // Registered on every view creation and unregistered with that view in onDestroyView.
        getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return view;
    }

    /**
     * A 1.5 second bounce-in, played on view creation and on every resume. Any failure is only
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
        // Paired with AdColony.resume in onResume so the ad SDK follows the fragment's visibility.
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
        // Matches the registerReceiver call in onCreateView, so each view registers and
        // unregisters the receiver once.
        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listeners added in onCreate.
        AdColony.removeV4VCListener(this);
        AdColony.removeAdAvailabilityListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Select-all returns false, so the item is not reported as
        // consumed.
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.action_search:
                toggleSearchBar();
                break;
            case R.id.action_sort:
                sort();
                break;
            case R.id.action_select_all:
                toggleSelectAll();
                handled = false;
                break;
            case R.id.action_categories:
                // Only a non-zero subscription type opens the category chooser. Type 0 gets the
                // feature-limited dialog.
                if (Subscription.getSubscription(getActivity()).getType() != 0) {
                    showCategoriesDialog();
                } else {
                    Dialog.showFeatureLimitedDialog(getActivity(), "Pages Management");
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Builds the same "All", "Unclassified", categories title list as onCreateView, so the chosen
     * index maps to fetchPages the same way. The database read here runs on the calling UI thread.
     */
    private void showCategoriesDialog() {
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 2);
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

        new MaterialDialog.Builder(getActivity())
                .items(titles)
                .itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, final int which, CharSequence charSequence) {
                        // The index is saved before reloading, so the next view creation opens the
                        // same category.
                        Settings.setLastCategorySelected(getActivity(), which);
                        layout.setRefreshing(true);
                        tvEmptyList.setVisibility(View.GONE);
                        fetchPages(categoryList, which);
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
                        // The negative button is labelled MANAGE and opens category management
                        // instead of dismissing quietly.
                        startManagePagesActivity();
                    }
                })
                .negativeText("MANAGE")
                .positiveText("OK")
                .show();
    }

    /**
     * Index 0 loads every stored page, 1 loads the "Unclassified" set, and n of 2 or more loads
     * categoryList.get(n - 2). For example, index 3 loads the second category. Each branch reads
     * on a new thread, then on the UI thread stops the spinner, reports the category name to the
     * host and calls populate.
     */
    private void fetchPages(final List<Category> categoryList, final int index) {
        switch (index) {
            case 0:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The list reference is replaced here, so the adapter keeps showing the
                        // old list until populate builds a new adapter around this one.
                        graphObjectList = Accessor.Pages.fetchAll(getActivity());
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
                        // Uses the category-id overload with 0, the id this branch reports to the
                        // host as "Unclassified".
                        graphObjectList = Accessor.Pages.fetchAll(getActivity(), 0);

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
                        // The index is shifted by 2 to skip the fixed "All" and "Unclassified"
                        // titles.
                        graphObjectList = Accessor.Pages.fetchAll(getActivity(), categoryList.get(index - 2).getId());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange(categoryList.get(index - 2).getName());
                                populate();
                            }
                        });
                    }
                }).start();
                break;
        }
    }


    private void startManagePagesActivity() {
        Intent intent = new Intent(getActivity(), ManagePagesActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Hiding the bar clears the text, which fires the TextWatcher and resets the filter to the
     * full list before the bar disappears. The host is told either way.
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
     * Before the first populate the adapter is null, and the resulting exception is swallowed, so
     * sorting then does nothing.
     */
    private void sort() {
        try {
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());
        } catch (Exception e) {
        }
    }

    /**
     * Alternates between selecting and deselecting everything. Selecting stops as soon as the
     * selection reaches the cap, while deselecting ignores it. Adapter position i and
     * graphObjectList index i are the same page. It runs on the UI thread, which shows the rows.
     */
    private void toggleSelectAll() {
        if (graphObjectAdapter == null) return; // nothing loaded yet
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < graphObjectAdapter.getCount(); i++) {
                    // The current selection size is read on every row, and already-selected rows
                    // also pass. With a cap of 3 and nothing selected, rows 0 to 2 are selected
                    // and the loop breaks at row 3.
                    if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity()) || !select) {
                        graphObjectAdapter.getItem(i).setIsSelected(select);
                        graphObjectList.get(i).setIsSelected(select);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                graphObjectAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        break;
                    }
                }

                // The flip happens after the pass, so !select below means the pass just selected.
                // The max-selection dialog therefore follows every select-all pass, whether or not
                // the cap was reached.
                select = !select;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!select) {
                            showMaximumSelectionDialog();
                        }

                        updateUIStates();
                    }
                });
            }
        });
    }

    /**
     * Wires the list, search field, FAB and pull-to-refresh found in the inflated view. It needs
     * view set, and onFragmentListener set for the initial label.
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
                try {
                    // Filters on every keystroke. Before any adapter exists, the exception is
                    // swallowed.
                    graphObjectAdapter.getFilter().filter(s);
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setLabel("0/0 Pages");
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        fab.setOnClickListener(this);
        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //sync graph objects with server
                if (!isSyncing) {
                    tvEmptyList.setVisibility(View.GONE);
                    // The isSyncing check keeps a second pull from starting another request chain
                    // while one is running.
                    syncWithServer();
                }
            }
        });
    }

    /**
     * The host owns the label's display. This fragment only reports text in the form
     * "selected/total Pages".
     */
    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    /**
     * Enforces the selection cap on a worker thread, then on the UI thread wraps graphObjectList
     * in a new adapter, sorts it and refreshes the counters. Any exception, such as one from a
     * detached activity, is swallowed.
     */
    private void populate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //update max selectable
                    updateSelectedStateInRelationToMaxSelectable();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //intialise adapter
                            graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);
                            //assign adapter on the listview
                            listView.setAdapter(graphObjectAdapter);
                            sort();
                            //update widget names and layout colors depending if there are selections already selected
                            updateUIStates();
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Keeps the first max selected pages in list order and clears the rest. With a cap of 2 and
     * flags [T, F, T, T], the counter reaches 2 at index 2, so index 3 is cleared, giving [T, F,
     * T, F].
     */
    private void updateSelectedStateInRelationToMaxSelectable() {
        int selectedCounter = 0;
        //ensure that max selectable interval is satisfied for every index on adapter. i.e if interval exceeded, unselect the rest
        for (int i = 0; i < graphObjectList.size(); i++) {
            if (selectedCounter >= Settings.getMaxSelections(getActivity())) {
                graphObjectList.get(i).setIsSelected(false);
            } else {
                if (graphObjectList.get(i).isSelected()) {
                    selectedCounter++;
                }
            }
        }
    }

    /**
     * Needs a non-null adapter. updateUIStates catches the failure, and respondToFabClick checks
     * for null first.
     */
    private boolean isInSelectionMode() {
        return (graphObjectAdapter.getSelection().size() > 0);
    }

    /**
     * Continues a chain as well as starting one. The first-page request is built only when
     * graphRequest is null, while on later pages graphRequest already holds the next-page request.
     * The permission is checked on every call, and without it the sync state is reset before
     * asking.
     */
    private void syncWithServer() {
        isSyncing = true;
        if (graphRequest == null) {
            graphRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/likes",
                    Page.getParameters(),
                    HttpMethod.GET,
                    callback);
        }
        if (Permission.isPermissionApproved(getActivity(), R.string.perm_pages)) {
            // The result arrives in callback and is routed to onRequestSuccessful or
            // onRequestFailed.
            graphRequest.executeAsync();
        } else {
            tvEmptyList.setVisibility(View.VISIBLE);
            layout.setRefreshing(false);
            isSyncing = false;
            showRequestPermissionDialog();
        }
    }

    private void showRequestPermissionDialog() {
        new MaterialDialog.Builder(getActivity())
                .content("Allow BLU to access your Facebook pages?")
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        requestPermission(R.string.perm_pages);
                    }
                })
                .show();
    }

    /**
     * The permission name comes from a string resource. The login flow runs against the host
     * activity, so its result is delivered to the activity, not here.
     */
    private void requestPermission(int permission) {
        List<String> permissions = new ArrayList<>();
        permissions.add(getResources().getString(permission));
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);
    }

    /**
     * Refreshes names for indexes start to end one request at a time: each callback issues the
     * request for start + 1 until end is reached. For start 2 and end 4, ids at 2, 3 and 4 are
     * fetched in turn, then "sync completed" is shown and isSyncing is cleared. A long press
     * passes the same index twice.
     */
    private void getPageNames(final int start, final int end) {
        GraphRequest.Callback pageCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                if (graphResponse.getError() == null) {
                    final JSONObject jsonObject = graphResponse.getJSONObject();
                    if (jsonObject != null) {
                        // optString returns an empty string for a missing field, so a response
                        // without "name" sets an empty name.
                        final String name = jsonObject.optString("name");
                        if (name != null) {
                            graphObjectList.get(start).setName(name);
                            // Both the list and the adapter item at start are updated, because
                            // each holds its own GraphObject reference for the row.
                            graphObjectAdapter.getItem(start).setName(name);
                            graphObjectAdapter.notifyDataSetChanged();

                        }
                    }
                }
                if (start < end) {
                    try {
                        getPageNames(start + 1, end);
                    } catch (Exception e) {
                    }
                } else {

                    try {
                        Notification.toast(getActivity(), "sync completed");
                        layout.setRefreshing(false);
                    } catch (Exception e) {
                    }
                    isSyncing = false;
                }

            }
        };
        // A start past the end of the list finishes at once with the completion toast, and no
        // request is made.
        if (start < graphObjectList.size()) {
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    graphObjectList.get(start).getId(),
                    Page.getParameters(),
                    HttpMethod.GET,
                    pageCallback);

            request.executeAsync();

        } else {
            Notification.toast(getActivity(), "sync completed");
            try {
                layout.setRefreshing(false);
            } catch (Exception e) {
            }
            isSyncing = false;
        }
    }

    /**
     * Handles one page of "me/likes". A non-empty "data" array is parsed in the background into a
     * local list. It is then merged on the UI thread, and the next page is requested or, on the
     * last page, updateDatabase saves everything. An empty array or a JSON error ends the sync.
     */
    private void onRequestSuccessful(final GraphResponse graphResponse) {
        try {
            final JSONArray list = graphResponse.getJSONObject().getJSONArray("data");
            if (list.length() > 0) {
                new AsyncTask() {
                    // this page's pages, put into graphObjectList on the UI thread as it backs the
                    // list shown
                    private final List<GraphObject> page = new ArrayList<>();

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // An entry whose JSON cannot be read is skipped. Missing fields become
                        // empty strings through optString, so name.trim() never sees null, and
                        // every entry starts with an empty image URL, false and 0.
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = list.getJSONObject(i);
                                String name = jsonObject.optString("name");
                                String id = jsonObject.optString("id");
                                String privacy = jsonObject.optString("privacy");
                                String description = jsonObject.optString("description");
                                String imageUrl = "";
                                page.add(new GraphObject(id, name.trim(), imageUrl, false, 0, privacy, description));
                            } catch (JSONException e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Only the first page of a sync clears the old list. Later pages are added
                        // to the end.
                        if (currentPage == 0) {
                            graphObjectList.clear();
                        }
                        graphObjectList.addAll(page);
                        if (graphObjectAdapter != null) graphObjectAdapter.notifyDataSetChanged();
                        // The counters are always equal here, so the adapter is rebuilt after each
                        // page and the list grows on screen during a sync.
                        if (pageCounter == currentPage) {
                            try {
                                populate();
                            } catch (Exception e) {
                            }
                        }
                        // Null when there is no next page. The chain then ends, and graphRequest
                        // is left null so the next refresh starts from the first page.
                        graphRequest = graphResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        if (graphRequest != null) {
                            currentPage++;
                            pageCounter++;
                            graphRequest.setCallback(callback);
                            layout.setRefreshing(true);
                            isSyncing = true;
                            // graphRequest is non-null, so syncWithServer runs the next-page
                            // request instead of building a first-page one.
                            syncWithServer();
                        } else {
                            currentPage = 0;
                            pageCounter = 0;
                            // isSyncing stays true until updateDatabase finishes.
                            updateDatabase();
                        }
                    }
                }.execute();
            } else {
                // An empty page still saves any pages already collected, so the stored list is
                // kept up to date, and ends the sync as the last page does: the next one starts
                // from the first page.
                Notification.toast(getActivity(), "no more data");
                graphRequest = null;
                currentPage = 0;
                pageCounter = 0;
                if (graphObjectList.size() > 0) {
                    updateDatabase();
                }
                try {
                    layout.setRefreshing(false);
                } catch (Exception e) {
                }
                isSyncing = false;
            }
        } catch (JSONException e) {
            // Reached when the response has no "data" array.
            Notification.toast(getActivity(), "sync failed");
            try {
                layout.setRefreshing(false);
            } catch (Exception e1) {
            }
            isSyncing = false;
        }


    }

    /**
     * Shows a blocking progress dialog sized to the list. In the background it copies category and
     * selection from stored pages with the same id onto the fetched ones, reporting progress per
     * page, then writes the whole list. For 3 fetched pages the bar reports 1, 2 and 3 of 3.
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
                // The stored pages are read before addAll overwrites them, so categories and
                // selections set earlier survive a sync.
                List<GraphObject> currentPages = Accessor.Pages.fetchAll(getActivity());
                for (int i = 0; i < graphObjectList.size(); i++) {
                    for (int j = 0; j < currentPages.size(); j++) {
                        // Ids are compared ignoring case, and the first stored match wins.
                        if (graphObjectList.get(i).getId().equalsIgnoreCase(currentPages.get(j).getId())) {
                            graphObjectList.get(i).setCategoryId(currentPages.get(j).getCategoryId());
                            graphObjectList.get(i).setIsSelected(currentPages.get(j).isSelected());
                            break;
                        }
                    }
                    publishProgress(i + 1);
                }
                Accessor.Pages.addAll(getActivity(), graphObjectList);
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
                progressDialog.dismiss();
                Notification.toast(getActivity(), "sync successful");
                layout.setRefreshing(false);
                // On a successful multi-page sync, isSyncing is cleared only here.
                isSyncing = false;
            }
        }.execute();
    }

    /**
     * Shows the Graph error's user message only when it is longer than 5 characters. A null
     * message throws inside the try, so the default "sync failed" is kept.
     */
    private void onRequestFailed(FacebookRequestError error) {
        String errorMessage = "sync failed";
        try {
            if (error.getErrorUserMessage().length() > 5) {
                errorMessage = error.getErrorUserMessage();
            }
        } catch (Exception e) {
        }

        Notification.toast(getActivity(), errorMessage);
        try {
            layout.setRefreshing(false);
        } catch (Exception e) {
        }
        updateUIStates();
        isSyncing = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap toggles selection, and the long-press handler consumes long presses.
        updateSelection(parent, view, position);
    }

    /**
     * Consumes the long press so a normal click does not also toggle selection. REFRESH reloads
     * only this row's name through getPageNames(position, position). GO TO opens the link only
     * when the id is longer than 5 characters.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        new MaterialDialog.Builder(getActivity())
                .title(graphObjectList.get(position).getName().toUpperCase(Locale.getDefault()))
                .content(graphObjectList.get(position).getDescription())
                .positiveText("REFRESH")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        try {
                            getPageNames(position, position);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        ClipboardManager clipboard = (ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the page's Facebook link under the clip label "Facebook Link".
                        ClipData clip = ClipData.newPlainText("Facebook Link", graphObjectList.get(position).getFacebookLink());
                        clipboard.setPrimaryClip(clip);
                        Notification.toast(getActivity(), "copied to clipboard");
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        if (graphObjectList.get(position).getId() != null
                                && graphObjectList.get(position).getId().length() > 5) {
                            startWebActivity(getActivity(), graphObjectList.get(position).getFacebookLink(),
                                    graphObjectList.get(position).getName());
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
     * Passes the link and title to WebActivity under the extra keys "payment link" and "page
     * title".
     */
    private void startWebActivity(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * Deselecting is always allowed. Selecting is allowed only below the cap: with a cap of 10 and
     * 10 selected, the dialog appears and nothing changes. The adapter item and graphObjectList
     * entry at the same position are updated together.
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
                showMaximumSelectionDialog();
            }
        }
        // Rebinds the tapped row's existing view in place instead of notifying the whole adapter.
        parent.getAdapter().getView(position, view, null);
        updateUIStates();
    }

    /**
     * A non-zero subscription type is offered only a video ad. Type 0 is offered credits through
     * an ad or the payment dialog while the cap is below 50, and gets only a "max!" toast at 50 or
     * more.
     */
    private void showMaximumSelectionDialog() {
        if (Subscription.getSubscription(getActivity()).getType() != 0) {
            new MaterialDialog.Builder(getActivity())
                    .content("You have selected maximum pages (" + Settings.getMaxSelections(getActivity()) + ") per post.\nWe have a sponsored video ad for you, would like to watch it?")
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
                    })
                    .positiveText("YES")
                    .show();
        } else {
            if (Settings.getMaxSelections(getActivity()) < 50) {
                new MaterialDialog.Builder(getActivity())
                        .title("Remove Ads")
                        .content("Get 10 credits to make +10 more page selections or GO PRO to remove ads and have unlimited selections.")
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
                                if (Profile.getCurrentProfile() != null) {
                                    // The payment dialog opens only with a Facebook profile logged
                                    // in.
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
     * Plays the rewarded video for the zone id from resources, with the library's confirmation and
     * result dialogs. The reward arrives in onAdColonyV4VCReward.
     */
    private void showAd() {
        try {
            v4vc_ad = new AdColonyV4VCAd(getActivity().getResources().getString(R.string.zone_ids))
                    .withListener(this)
                    .withConfirmationDialog()
                    .withResultsDialog();
            v4vc_ad.show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the accent FAB color when anything is selected and the light accent otherwise. The
     * label reads like "3/42 Pages". The empty-list text shows only when an adapter exists with no
     * rows, so it stays hidden before the first load. All errors are swallowed.
     */
    private void updateUIStates() {
        try {
            int color;
            if (isInSelectionMode()) {
                color = getActivity().getResources().getColor(R.color.accent);
            } else {
                color = getActivity().getResources().getColor(R.color.accent_light);
            }
            fab.setColorNormal(color);

            if (graphObjectAdapter != null) {
                setLabel(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter.getCount() + " Pages");
            } else {
                setLabel("0/0 Pages");
            }

            if (graphObjectAdapter != null && graphObjectAdapter.getCount() == 0) {
                tvEmptyList.setVisibility(View.VISIBLE);
            } else {
                tvEmptyList.setVisibility(View.GONE);
            }
        } catch (Exception e) {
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
     * Needs at least one selected page. It notifies the host, shows a preview dialog of the
     * selection, and builds the preview adapter after show() so it can find the list in the
     * dialog's custom view. OK posts whatever the preview adapter reports as selected.
     */
    private void respondToFabClick() {
        if (graphObjectAdapter != null && isInSelectionMode()) {
            onFabClickListener.onFabClick();
            final MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                    .title("Selection")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (selectedGraphObjectsAdapter.getSelection() != null && selectedGraphObjectsAdapter.getSelection().size() > 0) {
                                startPostActivity(selectedGraphObjectsAdapter.getSelection());
                            } else {
                                Notification.toast(getActivity(), "Select at least one page");
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();

            // Assigned after the dialog is shown, but before the user can press OK, which reads
            // it.
            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(), graphObjectAdapter.getSelection());
            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggling here changes the flags that the preview adapter's getSelection
                    // reports when OK is pressed.
                    if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
                    } else {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
                    }
                    parent.getAdapter().getView(position, view, null);
                }
            });
        } else {
            Notification.toast(getActivity(), "Select at least one page");
        }
    }

    /**
     * Saves graphObjectList on a background thread while building the result. The activity
     * finishes without waiting for the save. With no default app the result holds "None" and "0".
     * Without a profile it holds "User", not logged in and not subscribed.
     */
    private void startPostActivity(final List<GraphObject> selectedPages) {
        //Save to DB before starting post activity
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Accessor.Pages.update(getActivity(), graphObjectList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        String appName = FacebookApp.getDefaultFacebookApp(getActivity()) == null ? "None" : FacebookApp.getDefaultFacebookApp(getActivity()).getName();
        String appId = FacebookApp.getDefaultFacebookApp(getActivity()) == null ? "0" : FacebookApp.getDefaultFacebookApp(getActivity()).getId();

        boolean isLoggedIn = false;
        boolean isSubscribed = false;
        boolean isInstalled = true;
        String name = "User";
        String imageUrl = null;
        try {
            FacebookSdk.sdkInitialize(getActivity());
            if (Profile.getCurrentProfile() != null) {
                name = Profile.getCurrentProfile().getName();
                isLoggedIn = true;
                // Only subscription type 1 counts as subscribed.
                isSubscribed = Subscription.getSubscription(getActivity()).getType() == 1;
                // Requests a 96 by 96 profile picture URI. A failure here leaves the values
                // already set and is only printed.
                imageUrl = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Account account = new Account(Constant.Account.ACCOUNT_ID, name, isLoggedIn, imageUrl, appName, appId, isSubscribed, isInstalled);
        Intent answerIntent = new Intent();
        answerIntent.putExtra("pages", GraphObject.getListAsString(selectedPages));
        answerIntent.putExtra("alarm_position", alarmPosition);
        answerIntent.putExtra("account", Account.getAsString(account));
        // The selection and account are sent as strings under "pages" and "account", together with
        // alarm_position.
        getActivity().setResult(Constant.PagesActivity.SELECTED_PAGES, answerIntent);
        getActivity().finish();
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
        // A successful reward adds 10 to the cap, but only for subscription type 0. Other types
        // get nothing.
        if (adColonyV4VCReward.success()) {
            if (Subscription.getSubscription(getActivity()).getType() == 0) {
                Settings.setMaxSelections(getActivity(), Settings.getMaxSelections(getActivity()) + 10);
                Notification.toast(getActivity(), "congrats! +10");
            }
        }
    }

    /**
     * Entry point for the host's own search. It is refused with "Wait..." during a sync, because
     * the list behind the adapter is being rebuilt.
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

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        if (available) this.available = available;
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
        // Reports an ad attempt that ended without showing anything.
        if (adColonyAd.notShown()) {
            Notification.toast(getActivity(), "failed! try again");
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {

    }

    public void setAlarmPosition(int alarmPosition) {
        this.alarmPosition = alarmPosition;
    }

}
