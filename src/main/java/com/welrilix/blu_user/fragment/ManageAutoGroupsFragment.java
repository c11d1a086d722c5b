/*
 * Shows the user's stored groups as a selectable, searchable list. It lets the user sort and
 * select groups, move the selection into user-made categories and manage those categories through
 * dialogs, and on pull-to-refresh it syncs the list from the Facebook Graph API. Each load runs on
 * a background thread that replaces graphObjectList and then calls populate. populate rebuilds the
 * adapter, and updateUIStates redraws the FAB colour, the label and the empty-list text. A sync
 * walks the me/groups pages through the shared graphRequest and callback and ends in
 * updateDatabase, and isSyncing stays set for that whole chain.
 */
package com.welrilix.blu_user.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.ImportGroupsActivity;
import com.welrilix.blu_user.R;
import com.welrilix.blu.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Group;
import com.welrilix.blu.helper.MeGroup;
import com.welrilix.blu.helper.Permission;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;
import com.welrilix.blu.notification.Notification;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own row click, row long-click and FAB click listener. The host activity gets label
 * text, the current category name and the search-bar state back through OnFragmentListener.
 */
public class ManageAutoGroupsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    public static final String TAG = "manage auto groups tag";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    /**
     * Backs whatever the adapter shows. Category loads replace it with a fresh database read, a
     * sync clears it and appends to it in place, and populate hands it to a new adapter.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();

    private View view;
    protected ListView listView;
    private GraphObjectAdapter graphObjectAdapter, selectedGraphObjectsAdapter;
    private PullRefreshLayout layout;

    private TextView tvEmptyList;
    private FloatingActionButton fab;
    private MaterialEditText etSearch;

    /**
     * Holds what the next select-all does: true selects rows, false clears them. toggleSelectAll
     * flips it after every run.
     */
    private boolean select = true;
    /**
     * Counts the Graph pages loaded in the current sync. 0 means the next page to arrive is the
     * first, which clears the list before appending.
     */
    private int currentPage = 0;
    /**
     * Changes only together with currentPage: both rise by one per next page and both reset to 0
     * when a sync ends.
     */
    private int pageCounter = 0;

    /**
     * True from the start of a sync until updateDatabase or a failure path ends it. While it is
     * set, pull-to-refresh, the single-group REFRESH and search do nothing or show "Wait...".
     */
    private boolean isSyncing = false;
    private boolean isSuccess = false;
    private boolean isOnline = false;
    private boolean isAdLoaded = false;

    /**
     * Holds the pending Graph request. null means the next sync builds a fresh me/groups request.
     * A non-null value is the next-page request, which syncWithServer executes as is.
     */
    private GraphRequest graphRequest;

    private OnFabClickListener onFabClickListener;
    private OnFragmentListener onFragmentListener;

    public ManageAutoGroupsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as graphObjectList,
        // select, the page counters and graphRequest survive while the views are inflated again in
        // onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement both OnFabClickListener and OnFragmentListener, or
        // these casts throw ClassCastException. They are taken on each view, since the host of a
        // retained fragment changes on recreation.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();
        // Uses fragment_main, which must contain the ids that initialise and toggleSearchBar look
        // up: scroll, tv_empty_list, et_search, fab, swipeRefreshLayout and ll_search.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        setHasOptionsMenu(true);
        // Must come after onFragmentListener is set, because initialise calls setLabel, which
        // reports through that listener. It must also come before animateFab and
        // layout.setRefreshing, which need the views it finds.
        initialise();
        animateFab();
        // The spinner stays on until fetchGroups posts its result. The empty-list text is hidden
        // meanwhile so it does not flash before the rows arrive.
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        // The category read and the group load run off the UI thread. fetchGroups starts yet
        // another thread for the group read and posts the UI work back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);
                List<String> categoryTitles = new ArrayList<>();
                categoryTitles.add("All");
                categoryTitles.add("Unclassified");
                if (categoryList != null && categoryList.size() > 0) {
                    for (int i = 0; i < categoryList.size(); i++) {
                        categoryTitles.add(categoryList.get(i).getName());
                    }
                }
                // Rebuilds the same title list the category dialog shows, so the stored index
                // still points at the same entry. If that index is past the end, for example 4
                // after a category was deleted and only All, Unclassified and one category remain
                // (size 3), it falls back to 0, All.
                fetchGroups(categoryList, Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0);
            }
        }).start();
        // Registered here and unregistered in onDestroyView.
        getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return view;
    }

    /**
     * Plays a 1.5 second bounce on the FAB each time the view is created and on every resume. Any
     * animation error is printed and ignored.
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

    /**
     * Loads the groups for dialog index i: 0 loads every group, 1 loads category id 0 (shown as
     * Unclassified), and any higher i loads the category at i - 2. Unlike fetchFromCategory it
     * leaves the saved selection alone and expects the spinner to be on already.
     */
    private void fetchGroups(final List<Category> categoryList, final int i) {
        switch (i) {
            case 0: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        graphObjectList = Accessor.Groups.fetchAll(getActivity());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner is stopped before populate rebuilds the adapter, and
                                // the host is told the category name so it can show it.
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange("All");
                                populate();
                            }
                        });
                    }
                }).start();
            }
            break;
            case 1: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Category id 0 is what this class uses for Unclassified everywhere:
                        // loading, moving groups there and detaching them from a deleted category.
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
            }
            break;
            default: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, with categories [Work, Home] the titles are [All,
                        // Unclassified, Work, Home], so i = 3 reads categoryList.get(1), Home.
                        graphObjectList = Accessor.Groups.fetchAll(getActivity(), categoryList.get(i - 2).getId());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange(categoryList.get(i - 2).getName());
                                populate();
                            }
                        });
                    }
                }).start();
            }
            break;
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
        // Pairs with the registerReceiver in onCreateView. Each created view registers
        // mConnReceiver exactly once and unregisters it here.
        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled. Items this switch does not know are passed to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search: {
                toggleSearchBar();
            }
            break;
            case R.id.action_sort: {
                sort();
            }
            break;
            case R.id.action_select_all: {
                toggleSelectAll();
                // Returns false so select-all is not reported as consumed, and normal menu
                // processing can go on after the toggle.
                result = false;
            }
            break;
            case R.id.action_categories: {
                showCategoriesDialog();
            }
            break;
            default: {
                result = super.onOptionsItemSelected(item);
            }
            break;
        }
        return result;
    }

    private void showCategoriesDialog() {
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);
        List<String> categoryTitles = new ArrayList<>();
        categoryTitles.add("All");
        categoryTitles.add("Unclassified");
        if (categoryList != null && categoryList.size() > 0) {
            for (int i = 0; i < categoryList.size(); i++) {
                categoryTitles.add(categoryList.get(i).getName());
            }
        }
        String[] names = new String[categoryTitles.size()];
        categoryTitles.toArray(names);

        // Preselects the stored category, clamped to 0 (All) when the stored index is past the
        // current list.
        new MaterialDialog.Builder(getActivity()).items(names).itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, final int i, CharSequence text) {
                // Returning true lets the single-choice dialog accept the choice. What follows
                // depends on whether the index is a fixed entry or a user category.
                showCategoryOptionsDialog(categoryList, i);
                return true;
            }
        }).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                // ADD opens the new-category dialog. That dialog does not reopen this one, so the
                // new entry shows the next time the menu is used.
                showAddCategoryDialog();
            }
        }).positiveText("OK").negativeText("ADD").show();
    }

    private void showCategoryOptionsDialog(final List<Category> categoryList, final int i) {
        // Index 0 (All) and 1 (Unclassified) are fixed entries with no Category object, so they
        // cannot be deleted or edited and are opened at once.
        if (i < 2) {
            fetchFromCategory(categoryList, i);
        } else {
            new MaterialDialog.Builder(getActivity()).title(categoryList.get(i - 2).getName())
                    .items(new String[]{"Delete", "Edit", "View"})
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // which follows the order of the items array: 0 Delete, 1 Edit, 2
                            // View.
                            switch (which) {
                                case 0: {
                                    showDeleteCategoryDialog(categoryList, i);
                                }
                                break;
                                case 1: {
                                    showEditCategoryDialog(categoryList, i);
                                }
                                break;
                                case 2: {
                                    fetchFromCategory(categoryList, i);
                                }
                                break;
                            }
                        }
                    }).show();
        }
    }

    private void showDeleteCategoryDialog(final List<Category> categoryList, final int i) {
        // i is the dialog index, so the category is at i - 2. The work runs only on OK, and CANCEL
        // just closes the dialog.
        new MaterialDialog.Builder(getActivity()).content("Delete " + categoryList.get(i - 2).getName() + "?")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        layout.setRefreshing(true);
                        tvEmptyList.setVisibility(View.GONE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Groups are detached (set back to id 0) before the category row
                                // goes. The order matters because deleting first would leave
                                // groups pointing at an id that no longer exists.
                                Accessor.Groups.removeCategory(getActivity(), categoryList.get(i - 2).getId());
                                Accessor.Categories.delete(getActivity(), categoryList.get(i - 2));
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Opens All, which also saves index 0 as the last choice.
                                        // Every stored index above the deleted one now points one
                                        // entry further on.
                                        fetchFromCategory(categoryList, 0);
                                    }
                                });
                            }
                        }).start();
                    }
                }).positiveText("OK").negativeText("CANCEL").show();
    }

    private void showEditCategoryDialog(final List<Category> categoryList, final int i) {
        // The input is prefilled with the current name, limited to 32 characters (the counter
        // turns red past that), and empty input is not accepted.
        new MaterialDialog.Builder(getActivity()).title("Edit Category").content("Edit name of the category")
                .inputMaxLengthRes(32, R.color.red)
                .input("", categoryList.get(i - 2).getName(), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Receive user input. Category name array index is i-2
                        categoryList.get(i - 2).setName(input.toString());
                        // Changes the Category object in the list in place and then writes it. The
                        // dialog reopened next reads the categories again, so it shows the new
                        // name.
                        Accessor.Categories.update(getActivity(), categoryList.get(i - 2));
                        Notification.toast(getActivity(), input.toString() + " edited!");
                        showCategoriesDialog();
                    }
                }).positiveText("OK").show();
    }

    private void fetchFromCategory(final List<Category> categoryList, final int i) {
        // Saves the choice first, so the next launch and the next category dialog start on this
        // index.
        Settings.setLastCategorySelected(getActivity(), i);
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        // Uses the same mapping as fetchGroups: 0 is all groups, 1 is category id 0, and any
        // higher i is categoryList.get(i - 2).
        switch (i) {
            case 0: {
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
            }
            break;
            case 1: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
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
            }
            break;
            default: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        graphObjectList = Accessor.Groups.fetchAll(getActivity(), categoryList.get(i - 2).getId());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange(categoryList.get(i - 2).getName());
                                populate();
                            }
                        });
                    }
                }).start();
            }
            break;
        }
    }

    private void showAddCategoryDialog() {
        // Adds a category on its own, with no groups moved. The overload that takes a selection
        // reopens the move dialog instead.
        new MaterialDialog.Builder(getActivity()).title("Add Category").content("Enter name of the new category")
                .inputMaxLengthRes(32, R.color.red)
                .input("", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Receive user input
                        Category category = new Category(0, input.toString(), 0);
                        Accessor.Categories.add(getActivity(), category);
                        Notification.toast(getActivity(), input.toString() + " added!");
                    }
                }).positiveText("OK").show();
    }

    public void toggleSearchBar() {
        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
        // Hiding calls setText(""), which fires the TextWatcher, so the adapter filter runs again
        // with empty text before the bar goes. The host is told the search state either way.
        if (llSearch.getVisibility() == View.VISIBLE) {
            etSearch.setText("");
            llSearch.setVisibility(View.GONE);
            onFragmentListener.isSearching(false);
        } else {
            llSearch.setVisibility(View.VISIBLE);
            onFragmentListener.isSearching(true);
        }
    }

    private void sort() {
        try {
            // Sorts the rows with GraphObject.GraphObjectComparator. Any exception, such as a null
            // adapter when the menu is used before the first load, is dropped.
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());
        } catch (Exception e) {
        }
    }

    private void toggleSelectAll() {
        if (graphObjectAdapter == null) return; // nothing loaded yet

        // on the UI thread, which shows the rows
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Walks the adapter rows in order. While selecting it stops at the limit from
                // Settings.getMaxSelections. For example, with a limit of 3 and 5 rows, rows 0-2
                // are selected, and at i = 3 the selection size is 3, so the loop breaks. Clearing
                // (select false) ignores the limit.
                for (int i = 0; i < graphObjectAdapter.getCount(); i++) {
                    if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity()) || !select) {
                        graphObjectAdapter.getItem(i).setIsSelected(select);
                        // Marks the same index in graphObjectList as well as in the adapter item,
                        // so both agree at that position.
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

                // Toggle the value of select
                select = !select;

                // Refreshes the FAB colour and the "selected/total Groups" label after the whole
                // pass.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUIStates();
                    }
                });
            }
        });
    }

    private void initialise() {
        // Finds the views and wires the listeners. Every field set here must be in place before
        // populate, updateUIStates or the refresh callback run.
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);

        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        // Filters the adapter on every keystroke. An exception, for example with no adapter before
        // the first load, is dropped.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    graphObjectAdapter.getFilter().filter(s);
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Shows the empty label until populate sets the real counts.
        setLabel("0/0 Groups");

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        fab.setOnClickListener(this);

        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        // A pull while a sync is running is ignored. The running sync already owns the spinner and
        // will stop it.
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isSyncing) {
                    tvEmptyList.setVisibility(View.GONE);
                    syncWithServer();
                }
            }
        });
    }

    // Set action bar label
    private void setLabel(String value) {
        // Sends the text to the host through OnFragmentListener, which must already be set.
        onFragmentListener.onDataChange(value);
    }

    private void populate() {
        // The worker thread only posts to the UI thread. If the fragment is detached,
        // getActivity() is null and the exception is dropped, so nothing is rebuilt.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter is built over graphObjectList on every call, so rows,
                            // sort order and counts always come from the list's current contents.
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

    private boolean isInSelectionMode() {
        // Reads graphObjectAdapter directly. Callers either check it for null first
        // (respondToFabClick) or catch the exception (updateUIStates).
        return graphObjectAdapter.getSelection().size() > 0;
    }

    private void syncWithServer() {
        isSyncing = true;
        // Built once per sync with the current access token. Later pages replace it with the
        // request for the next page, and the end of a sync sets it back to null.
        if (graphRequest == null) {
            graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/groups",
                    MeGroup.getParameters(), HttpMethod.GET, callback);
        }
        // The user_groups permission is checked before any network call. Without it, the sync ends
        // at once with the empty-list prompt shown and isSyncing cleared.
        if (Permission.isPermissionApproved(getActivity(), R.string.perm_user_groups)) {
            graphRequest.executeAsync();
        } else {
            tvEmptyList.setVisibility(View.VISIBLE); // Prompt tv
            layout.setRefreshing(false);
            isSyncing = false;
            showRequestPermissionDialog();
        }
    }

    private void showRequestPermissionDialog() {
        new MaterialDialog.Builder(getActivity()).content("Allow BLU to access your Facebook groups?")
                .positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // OK asks for the permission. This dialog has no other button.
                requestPermission(R.string.perm_user_groups);
            }
        }).show();
    }

    private void requestPermission(int perm) {
        List<String> permissions = new ArrayList<>();
        // The string resource holds the permission name that goes to the login call. The result
        // reaches the host activity, not this fragment.
        permissions.add(getResources().getString(perm));
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);
    }

    /**
     * Shared by the first request and every paged request, so each page goes through the same
     * success or failure path.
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

    private void onRequestSuccessful(final GraphResponse graphResponse) {
        try {
            JSONObject joData = graphResponse.getJSONObject();
            // A body with no data array throws JSONException, which ends the sync through the
            // catch below.
            final JSONArray list = joData.getJSONArray("data");
            if (list.length() > 0) {
                new AsyncTask() {
                    // read here off the UI thread; onPostExecute puts it into graphObjectList,
                    // which backs the shown adapter
                    private List<GraphObject> page = new ArrayList<>();

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // Each entry that cannot be read as an object is skipped, so one bad entry
                        // does not lose the page.
                        for (int i = 0; i < list.length(); i++) {
                            try {
                                JSONObject jo = list.getJSONObject(i);
                                final String name = jo.optString("name");
                                final String id = jo.optString("id");
                                final String privacy = jo.optString("privacy");
                                final String description = jo.optString("description");
                                final String imgUrl = "";
                                // Names are trimmed and the image URL is left empty. Stored
                                // category and selection values are copied onto these rows later,
                                // in updateDatabase.
                                page.add(new GraphObject(id, name.trim(), imgUrl, false, 0, privacy, description));
                            } catch (JSONException e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Clear the list when it is the first page to be loaded
                        if (currentPage == 0) {
                            graphObjectList.clear();
                        }
                        // Appends the page to the backing list and redraws the current adapter
                        // before any rebuild.
                        graphObjectList.addAll(page);
                        graphObjectAdapter.notifyDataSetChanged();
                        // Both counters move together on every path in this class, so this test
                        // holds after every page and the adapter is rebuilt, sorted and relabelled
                        // each time.
                        if (pageCounter == currentPage) {
                            try {
                                populate();
                            } catch (Exception e) {
                            }
                        }
                        // The SDK returns null when the response has no next page. That null is
                        // what ends the paging loop below.
                        graphRequest = graphResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        if (graphRequest != null) {
                            currentPage++;
                            pageCounter++;
                            // The shared callback is set on the paged request so the next page
                            // comes back through onRequestSuccessful.
                            graphRequest.setCallback(callback);
                            layout.setRefreshing(true);
                            isSyncing = true;
                            // syncWithServer sees a non-null graphRequest and runs the next-page
                            // request instead of building me/groups again.
                            syncWithServer();
                        } else {
                            // Last page: the counters reset so the next sync starts clean, and
                            // updateDatabase writes the list and clears isSyncing. graphRequest is
                            // already null from the line above.
                            currentPage = 0;
                            pageCounter = 0;
                            updateDatabase();
                        }
                    }
                }.execute();
            } else {
                // An empty page ends the sync. The database is written only if earlier pages
                // brought any rows.
                Notification.toast(getActivity(), "no more data");
                if (graphObjectList.size() > 0) {
                    updateDatabase();
                }
                // As after the last full page, the next refresh starts again from page one.
                graphRequest = null;
                currentPage = 0;
                pageCounter = 0;

                // Stop refreshing the layout
                try {
                    layout.setRefreshing(false);
                } catch (Exception e) {
                }
                isSyncing = false;
            }

        } catch (JSONException e) {
            // A malformed body ends the sync with no database write and leaves graphObjectList as
            // it was.
            Notification.toast(getActivity(), "sync failed");

            // Stop refreshing the layout
            try {
                layout.setRefreshing(false);
            } catch (Exception ex) {
            }
            isSyncing = false;
        }
    }

    private void onRequestFailed(FacebookRequestError facebookRequestError) {
        // The SDK's user message replaces the default only when it is longer than 5 characters.
        // For example, "Error" (5) keeps "sync failed". A null message throws inside the try and
        // also keeps the default.
        String message = "sync failed";
        try {
            if (facebookRequestError.getErrorUserMessage().length() > 5) {
                message = facebookRequestError.getErrorUserMessage();
            }
        } catch (Exception e) {
        }
        Notification.toast(getActivity(), message);

        // Stop refreshing the layout
        try {
            layout.setRefreshing(false);
        } catch (Exception e) {
        }

        // The failure path leaves graphRequest as it was, so the next pull executes the same
        // request again.
        updateUIStates();
        isSyncing = false;
    }

    private void startAddGroupsActivity() {
        // Opens ImportGroupsActivity with no extras.
        Intent intent = new Intent(getActivity(), ImportGroupsActivity.class);
        startActivity(intent);
    }

    /**
     * Refreshes the rows from index start to end one at a time. Each Graph request is sent only
     * from the callback of the one before it, so the requests never overlap, and updateDatabase
     * runs once, after the last row.
     */
    private void getGroupNames(final int start, final int end) {
        GraphRequest.Callback graphCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                if (graphResponse.getError() == null) {
                    JSONObject json = graphResponse.getJSONObject();
                    if (json != null) {
                        // optString returns an empty string, not null, for a missing key, so a
                        // field missing from the reply becomes empty text on the row.
                        String name = json.optString("name");
                        if (name != null) {
                            // Writes to both graphObjectList and the adapter item at start, then
                            // redraws.
                            graphObjectList.get(start).setName(name);
                            graphObjectAdapter.getItem(start).setName(name);
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                        String privacy = json.optString("privacy");
                        if (privacy != null) {
                            graphObjectList.get(start).setPrivacy(privacy);
                            graphObjectAdapter.getItem(start).setPrivacy(privacy);
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                        String description = json.optString("description");
                        if (name != null) {
                            graphObjectList.get(start).setDescription(description);
                            graphObjectAdapter.getItem(start).setDescription(description);
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Moves to the next index until end is reached. For example, getGroupNames(2, 4)
                // sends requests for rows 2, 3 and 4 and then calls updateDatabase. A failed reply
                // still moves on.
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
        // Check if the current start is less than the size of the list of graph objects
        if (start < graphObjectList.size()) {
            // Make a graph request for the provided start index
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), graphObjectList.get(start).getId(),
                    Group.getParameters(), HttpMethod.GET, graphCallback);
            // The row id is the Graph path, and Group.getParameters supplies the fields asked for.
            request.executeAsync();
        } else {
            // An index past the list sends no request, and the database write still runs.
            updateDatabase();
        }
    }

    private void updateDatabase() {
        // The dialog cannot be cancelled and does not close on its own. Its maximum is the list
        // size, so the bar shows one step per group.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .content("Updating...").cancelable(false).autoDismiss(false).progress(false, graphObjectList.size(), true).build();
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
                // Reads every stored group once, then matches each fetched row against it. This
                // costs fetched × stored comparisons.
                List<GraphObject> currentGroups = Accessor.Groups.fetchAll(getActivity());
                for (int i = 0; i < graphObjectList.size(); i++) {
                    for (int j = 0; j < currentGroups.size(); j++) {
                        // Ids match without regard to case. The first stored match gives its
                        // category and selection to the fetched row, so a sync keeps the user's
                        // categories and picks.
                        if (graphObjectList.get(i).getId().equalsIgnoreCase(currentGroups.get(j).getId())) {
                            graphObjectList.get(i).setCategoryId(currentGroups.get(j).getCategoryId());
                            graphObjectList.get(i).setIsSelected(currentGroups.get(j).isSelected());
                            break;
                        }
                    }
                    // Reports rows done, not an index. For example, 10 groups end at 10/10.
                    publishProgress(i + 1);
                }

                // Writes the whole merged list, including fetched groups that had no stored match.
                Accessor.Groups.addAll(getActivity(), graphObjectList);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                Notification.toast(getActivity(), "sync successful");
                // Stop refreshing the layout
                layout.setRefreshing(false);

                // Clears isSyncing last, which ends the sync for every caller that checks it.
                isSyncing = false;
            }
        }.execute();

    }

    protected String getImageUrl(String id, JSONObject jo) {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // On a single click, toggle the selected state of the object.
        updateSelection(parent, view, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // On a long click, show the description, and three button options: Copy Link, Go To, and Refresh
        new MaterialDialog
                .Builder(getActivity())
                .title(graphObjectList.get(position).getName().toUpperCase(Locale.getDefault()))
                .content(graphObjectList.get(position).getDescription()).positiveText("REFRESH")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        try {
                            // The single refresh ends in updateDatabase, which ends a sync, so not
                            // while one runs.
                            if (!isSyncing) {
                                // Refreshes only this row: start and end are both position, so one
                                // request is sent, followed by one database write.
                                getGroupNames(position, position);
                            } else {
                                Notification.toast(getActivity(), "Wait...");
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // COPY LINK puts the group's Facebook link on the system clipboard as
                        // plain text.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Facebook Link", graphObjectList.get(position).getFacebookLink());
                        clipboard.setPrimaryClip(clip);
                        Notification.toast(getActivity(), "copied to clipboard");
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        // GO TO opens the link only when the id is present and longer than 5
                        // characters. Otherwise it shows "Link unavailable".
                        if (graphObjectList.get(position).getId() != null && graphObjectList.get(position).getId().length() > 5) {
                            startWebActivity(getActivity(), graphObjectList.get(position).getFacebookLink(), graphObjectList.get(position).getName());
                        } else {
                            Notification.toast(getActivity(), "Link unavailable");
                        }
                    }
                }).negativeText("COPY LINK").neutralText("GO TO").show();
        return true;
    }

    private void startWebActivity(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        // WebActivity must read these two extra keys exactly as written here to get the link and
        // the page title.
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    private void updateSelection(AdapterView<?> parent, View view, int position) {
        // Flips the clicked row's selected flag on the adapter item and on graphObjectList at the
        // same position.
        if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) {
            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
            graphObjectList.get(position).setIsSelected(false);
        } else {
            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
            graphObjectList.get(position).setIsSelected(true);
        }
        // Binds the clicked row again through getView with its existing view, so that one row
        // redraws without a full notifyDataSetChanged.
        parent.getAdapter().getView(position, view, null);
        updateUIStates();
    }

    // Update the UI states
    private void updateUIStates() {
        // Set the FAB colour
        try {
            // Uses the accent colour while any group is selected and the light accent otherwise. A
            // null adapter throws here, and the catch skips every update below.
            int color = isInSelectionMode() ? getActivity().getResources().getColor(R.color.accent) : getActivity().getResources().getColor(R.color.accent_light);
            fab.setColorNormal(color);
            // Set the action bar label
            if (graphObjectAdapter != null) {
                // Shows the selected count over the total row count. For example, 2 picked out of
                // 10 rows gives "2/10 Groups".
                setLabel(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter.getCount() + " Groups");
            } else {
                setLabel("0/0 Groups");
            }
            // Set the visibility of the empty-list prompting text view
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
        // Only the FAB is wired to this listener. Any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.fab: {
                respondToFabClick();
            }
            break;
        }
    }

    private void respondToFabClick() {
        // The FAB acts only when at least one group is selected. Otherwise it shows a toast.
        if (graphObjectAdapter != null && isInSelectionMode()) {
            // The host is told before the selection dialog opens.
            onFabClickListener.onFabClick();
            MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity()).title("Selection")
                    .customView(R.layout.custom_list_preview, false).positiveText("MOVE TO").onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Show the categories dialog
                            if (selectedGraphObjectsAdapter.getSelection() != null && selectedGraphObjectsAdapter.getSelection().size() > 0) {
                                showCategoriesDialog(selectedGraphObjectsAdapter.getSelection());
                            } else {
                                Notification.toast(getActivity(), "Select at least one group");
                            }
                            dialog.dismiss();
                        }
                    }).show();

            // The adapter is built from the selection after show(), because the custom view's list
            // exists only once the dialog is built. Rows in the dialog start as the current
            // selection.
            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(), graphObjectAdapter.getSelection());
            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Unticks or ticks a group inside the dialog only. MOVE TO then passes only
                    // the groups still selected in this list.
                    if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
                    } else {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
                    }
                    parent.getAdapter().getView(position, view, null);
                }
            });
        } else {
            Notification.toast(getActivity(), "Select at least one group");
        }
    }

    private void showCategoriesDialog(final List<GraphObject> selectedGraphObjects) {
        // Moves the given groups into the category picked here and then shows that category. The
        // mapping is the same: 0 All, 1 Unclassified, and any higher i is categoryList.get(i - 2).
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);
        List<String> categoryTitles = new ArrayList<>();
        categoryTitles.add("All");
        categoryTitles.add("Unclassified");
        if (categoryList != null && categoryList.size() > 0) {
            for (int i = 0; i < categoryList.size(); i++) {
                categoryTitles.add(categoryList.get(i).getName());
            }
        }
        String[] names = new String[categoryTitles.size()];
        categoryTitles.toArray(names);

        new MaterialDialog.Builder(getActivity()).items(names).itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, final int i, CharSequence text) {
                // save category selected
                Settings.setLastCategorySelected(getActivity(), i);

                layout.setRefreshing(true);
                tvEmptyList.setVisibility(View.GONE);

                // Execute actions based on current selection
                switch (i) {
                    case 0: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // All and Unclassified both write category id 0, so moving to All
                                // also unclassifies the groups, and the view then shows every
                                // group.
                                Accessor.Groups.update(getActivity(), selectedGraphObjects, 0);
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
                    }
                    break;
                    case 1: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Accessor.Groups.update(getActivity(), selectedGraphObjects, 0);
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
                    }
                    break;
                    default: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Writes the chosen category id on the moved groups, then loads
                                // only that category to show them there.
                                Accessor.Groups.update(getActivity(), selectedGraphObjects, categoryList.get(i - 2).getId());
                                graphObjectList = Accessor.Groups.fetchAll(getActivity(), categoryList.get(i - 2).getId());
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layout.setRefreshing(false);
                                        onFragmentListener.onCategoryChange(categoryList.get(i - 2).getName());
                                        populate();
                                    }
                                });
                            }
                        }).start();
                    }
                    break;
                }
                return true;
            }
        }).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                // ADD creates a category and then reopens this dialog with the same groups, so the
                // new category can be picked at once.
                showAddCategoryDialog(selectedGraphObjects);
            }
        }).positiveText("OK").negativeText("ADD").show();
    }

    private void showAddCategoryDialog(final List<GraphObject> selectedGraphObjects) {
        new MaterialDialog.Builder(getActivity()).title("Add Category").content("Enter name of the new category")
                .inputMaxLengthRes(32, R.color.red)
                .input("", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Receive user input
                        Category category = new Category(0, input.toString(), 0);
                        Accessor.Categories.add(getActivity(), category);
                        Notification.toast(getActivity(), input.toString() + " added!");
                        // Reopening reads the categories again, so the new one is listed. The same
                        // selection is passed on.
                        showCategoriesDialog(selectedGraphObjects);
                    }
                }).positiveText("OK").show();
    }

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is true when no network is available. A missing extra defaults to false,
            // which counts as online.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };

    public void search(String s) {
        // Filtering is blocked while syncing. If no adapter exists yet, the exception is printed
        // and nothing is filtered.
        if (!isSyncing) {
            try {
                graphObjectAdapter.getFilter().filter(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Notification.toast(getActivity(), "Wait...");
        }
    }
}
