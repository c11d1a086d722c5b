/*
 * Lists the Facebook groups the user manages, lets the user pick some of them up to a selection
 * cap, and hands the picked groups back to the host activity as its result. onCreateView starts a
 * worker thread that reads the stored categories and calls fetchGroups, which loads
 * graphObjectList from the database and calls populate to cap the selections and build a fresh
 * adapter. Pull to refresh runs syncWithServer, whose shared callback feeds onRequestSuccessful
 * page by page. After the last page, updateDatabase merges the stored category and selection state
 * and writes the list back. The floating button opens a preview of the selection, and
 * startPostActivity then sets the activity result and finishes. An AdColony rewarded video can
 * raise the selection cap by ten.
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
import com.welrilix.blu_user.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu_user.helper.Account;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Group;
import com.welrilix.blu_user.helper.MeGroup;
import com.welrilix.blu_user.helper.Permission;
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
 * Acts as its own listener for row taps, long presses, the floating button and the three AdColony
 * callback kinds, so each of those events arrives at a method of this class.
 */
public class MeGroupsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView
        .OnItemLongClickListener, View.OnClickListener, AdColonyAdListener,
        AdColonyAdAvailabilityListener,
        AdColonyV4VCListener {

    public final static String TAG = "me groups fragment tag";
    public final static String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    protected ListView listView;
    private View view;
    private FloatingActionButton fab;
    /**
     * graphObjectAdapter backs the main list and is rebuilt by every populate call.
     * selectedGraphObjectsAdapter is made only in respondToFabClick, over graphObjectAdapter's
     * selection, for the preview dialog.
     */
    private GraphObjectAdapter graphObjectAdapter, selectedGraphObjectsAdapter;
    /**
     * This list is replaced wholesale by fetchGroups and cleared or extended by paging. Click
     * handlers index it with the same position they use on the adapter, so both must hold the
     * groups in the same order.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    /**
     * Null means the next sync starts at the first page of me/groups. Otherwise it holds the
     * next-page request that onRequestSuccessful stored, and syncWithServer simply executes it.
     */
    private GraphRequest graphRequest;
    private TextView tvEmptyList;
    /**
     * Direction of the next select-all toggle: true marks rows, false clears them. It flips after
     * every toggle.
     */
    private boolean select = true;
    private PullRefreshLayout layout;
    /**
     * Incremented together when another page exists and reset together when paging ends.
     * currentPage 0 tells the page handler to clear the list before appending.
     */
    private int currentPage = 0;
    private int pageCounter = 0;
    /**
     * Set when a sync starts and cleared on each end path (permission refusal, error, empty page,
     * finished database write). It blocks a second pull to refresh and any search while it is
     * true.
     */
    private boolean isSyncing = false;
    private boolean isSuccess = false;
    private boolean isOnline = false;
    private boolean isAdLoaded = false;
    private OnFragmentListener onFragmentListener;
    private OnFabClickListener onFabClickListener;
    private MaterialEditText etSearch;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so one registration lives per
     * view. Its only effect is keeping isOnline current.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as false, so it counts as online.
            final boolean noConnectivity = intent.getBooleanExtra
                    (ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            isOnline = !noConnectivity;
        }
    };
    /**
     * One callback serves the first request and every paged request, because onRequestSuccessful
     * reattaches it to each next-page request. Any response with an error goes to onRequestFailed.
     */
    private GraphRequest.Callback callback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(final GraphResponse response) {

            if (response.getError() == null) {
                onRequestSuccessful(response);
            } else onRequestFailed(response.getError());

        }
    };
    /**
     * Rebuilt on every showAd call.
     */
    private AdColonyV4VCAd v4vc_ad;
    /**
     * Becomes true the first time any zone reports an ad. Nothing in this class sets it back to
     * false, so once true the ad offers always try to play.
     */
    private boolean available = false;
    /**
     * Set through setAlarmPosition and returned unchanged in the result intent under
     * alarm_position.
     */
    private int alarmPosition = 0;

    /**
     * setRetainInstance keeps this object, with its list, paging request and counters, across
     * configuration changes. onCreate therefore runs once per instance, so AdColony is configured
     * and the two listeners are added once, then removed in onDestroy. If a resource string is
     * missing, the exception is printed and ads stay unconfigured.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            AdColony.configure(
                    getActivity(),                                              // activity
                    getActivity().getResources().getString(R.string
                            .client_options),                 // client options
                    getActivity().getResources().getString(R.string.app_id),    // app id
                    getActivity().getResources().getString(R.string.zone_ids)   // all zone ids
            );
            AdColony.addV4VCListener(this);
            AdColony.addAdAvailabilityListener(this);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each new view, including after a rotation of the retained fragment. Listeners must
     * be set before initialise, because initialise already calls setLabel, which goes through
     * onFragmentListener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle
            savedInstanceState) {
        // The host of a retained fragment changes on recreation. It must implement both
        // OnFabClickListener and OnFragmentListener, or these casts throw.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // Without this, the host never routes menu clicks to onOptionsItemSelected.
        setHasOptionsMenu(true);
        // Assigns fab, layout and tvEmptyList, so it must come before animateFab and the refresh
        // spinner calls below.
        initialise();
        animateFab();
        // The spinner stays until fetchGroups finishes the first database load.
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        // Load the groups of the last selected category from the database.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetch all group categories from the database.
                final List<Category> categoryList = Accessor.Categories.fetchAll
                        (getActivity(), 1);
                // The two fixed titles take indices 0 and 1, so the category at list index i has
                // title index i + 2. fetchGroups undoes this with position - 2.
                List<String> categoryTitles = new ArrayList<>();
                categoryTitles.add("All");
                categoryTitles.add("Unclassified");
                // Add titles.
                if (categoryList != null && categoryList.size() > 0) {
                    // The title count, categories plus two, is the bound for the saved index
                    // below. For example, 3 categories give 5 titles, so a saved index of 6 falls
                    // back to 0, All, while 4 is kept.
                    for (int index = 0; index < categoryList.size(); ++index) {
                        categoryTitles.add(categoryList.get(index).getName());
                    }
                }
                // Fetch and initially populate with last selected category.
                fetchGroups(categoryList, Settings.getLastCategorySelected(getActivity()) <
                        categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) :
                        0);
            }
        }).start();

        // Watch for connectivity changes.
        getActivity().registerReceiver(mConnReceiver, new IntentFilter
                (ConnectivityManager.CONNECTIVITY_ACTION));
        return view;
    }

    /**
     * Animates the FAB.
     */
    public void animateFab() {
        // Any exception from the animation library is printed and dropped, so the bounce never
        // aborts onCreateView or onResume.
        try {
            YoYo.with(Techniques.BounceIn).duration(1500).playOn(fab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paired with AdColony.resume in onResume, so the ad SDK only runs while this fragment is in
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Pause AdColony
        AdColony.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        animateFab();
        // resume AdColony
        AdColony.resume(getActivity());
    }

    /**
     * Unregisters the connectivity listener.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registerReceiver call made in every onCreateView.
        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listeners added once in onCreate, matching the retained lifetime of the
        // instance.
        AdColony.removeV4VCListener(this);
        AdColony.removeAdAvailabilityListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every handled item except select-all returns true and consumes the event. Unknown ids go
        // to the superclass.
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // Returns false even though the toggle ran, so normal menu processing continues
                // after this handler.
                retVal = false;
                toggleSelectAll();
                break;
            case R.id.action_search:
                retVal = true;
                toggleSearchBar();
                break;
            case R.id.action_sort:
                retVal = true;
                sort();
                break;
            // Show categories dialog
            case R.id.action_categories:
                // Subscription type 0 gets the feature-limited dialog. Any other type gets the
                // category chooser.
                if (Subscription.getSubscription(getActivity()).getType() != 0) {
                    retVal = true;
                    showCategoriesDialog();
                } else {
                    retVal = true;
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
     * Displays a dialog for group categories.
     */
    private void showCategoriesDialog() {
        // Reads the categories on the UI thread, where menu clicks arrive. The title list has to
        // be built exactly as in onCreateView so the chosen index means the same thing to
        // fetchGroups.
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(),
                1);
        List<String> categoryTitles = new ArrayList<>();
        categoryTitles.add("All");
        categoryTitles.add("Unclassified");
        if (categoryList != null && categoryList.size() > 0) {
            for (int index = 0; index < categoryList.size(); ++index) {
                categoryTitles.add(categoryList.get(index).getName());
            }
        }
        String[] items = new String[categoryTitles.size()];
        categoryTitles.toArray(items);
        // Preselects the saved category, with the same clamp as onCreateView: an index beyond the
        // title count preselects All.
        new MaterialDialog.Builder(getActivity())
                .items(items)
                .itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) <
                                categoryTitles.size() ? Settings.getLastCategorySelected
                                (getActivity()) :
                                0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which,
                                               CharSequence text) {
                        // Saves the choice first, so the next onCreateView reopens the same
                        // category. Index 0 is All, 1 is Unclassified and n ≥ 2 is categoryList[n
                        // - 2].
                        Settings.setLastCategorySelected(getActivity(), which);
                        layout.setRefreshing(true);
                        tvEmptyList.setVisibility(View.GONE);
                        fetchGroups(categoryList, which);
                        // Returning true accepts the choice in the single-choice list.
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // The negative button is labelled MANAGE and opens the group management
                        // screen instead of cancelling.
                        startManageMeGroupsActivity();
                    }
                })
                .negativeText("MANAGE")
                .positiveText("OK")
                .show();
    }

    /**
     * Fetches a list of groups depending on selected category.
     *
     * @param position is the index of selection.
     */
    private void fetchGroups(final List<Category> categoryList, final int position) {
        // Each branch reads the database on a new worker thread, then on the UI thread it stops
        // the spinner, reports the category name to the host and calls populate. The default
        // branch requires categoryList to have at least position - 1 entries.
        switch (position) {
            case 0:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The list reference is swapped here, while the old adapter still holds
                        // the previous list until populate builds a new one.
                        graphObjectList = Accessor.MeGroups.fetchAll(getActivity());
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
                        // Loads groups whose category id is 0, which this branch reports to the
                        // host as Unclassified.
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
                        // Example: position 3 maps to categoryList.get(1), and its id filters the
                        // groups while its name is shown.
                        graphObjectList = Accessor.MeGroups.fetchAll(getActivity(),
                                categoryList.get(position - 2).getId());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange(categoryList.get(position - 2)
                                        .getName());
                                populate();
                            }
                        });
                    }
                }).start();
                break;
        }

    }

    /**
     * Starts manage groups activity.
     */
    private void startManageMeGroupsActivity() {
        final Intent intent = new Intent(getActivity(), ManageMeGroupsActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Hiding the bar clears the text first, which fires the watcher set in initialise and filters
     * the adapter with an empty query. The host is told each time the bar opens or closes.
     */
    public void toggleSearchBar() {
        final LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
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
     * sorting is then a no-op.
     */
    private void sort() {
        try {
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());
        } catch (Exception e) {
            // error sorting
        }
    }

    /**
     * Runs on the UI thread. When selecting, each row is checked against the cap using the
     * adapter's current selection count, and the loop stops at the first row where the cap is
     * reached. When deselecting, the cap is ignored and every row is cleared. Each row is changed
     * in both the adapter and graphObjectList at the same index.
     */
    private void toggleSelectAll() {
        // nothing loaded yet
        if (graphObjectAdapter == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int index = 0; index < graphObjectAdapter.getCount(); ++index) {
                    if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections
                            (getActivity()) || select == false) {
                        graphObjectAdapter.getItem(index).setIsSelected(select);
                        graphObjectList.get(index).setIsSelected(select);
                        // This code already runs on the UI thread, so runOnUiThread runs the
                        // refresh at once, after each row.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                graphObjectAdapter.notifyDataSetChanged();
                            }
                        });
                    } else break;
                }
                // After a selecting pass, select becomes false, and the maximum-selection dialog
                // is shown whether or not the cap stopped the loop.
                select = !select;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (select == true) {
                            // Deselected.
                        } else {
                            // Selected.
                            showMaximumSelectionDialog();
                        }
                        updateUIStates();
                    }
                });
            }
        });
    }

    /**
     * Initialise instances.
     */
    private void initialise() {
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);
        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        // Filters on every keystroke. Before populate has built an adapter the call throws, and
        // the exception is swallowed.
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
        // The label is shown by the host, not in this view. updateUIStates later replaces it with
        // the real counts.
        setLabel("0/0 my groups");
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        fab.setOnClickListener(this);
        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        // A pull while a sync is running is ignored, so only one paging chain runs at a time.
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

    private void setLabel(final String title) {
        onFragmentListener.onDataChange(title);
    }

    /**
     * A worker thread caps the selections, then the UI thread builds a new adapter over the
     * current graphObjectList, attaches it, sorts it and refreshes the labels. If the activity is
     * gone, getActivity fails on the worker, the exception is swallowed and the list is left as it
     * was.
     */
    private void populate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateSelectedStateInRelationToMaxSelectable();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter on every call means the list view always wraps the
                            // list object currently in graphObjectList, even after fetchGroups or
                            // paging replaced or refilled it.
                            graphObjectAdapter = new GraphObjectAdapter(getActivity(),
                                    graphObjectList);
                            listView.setAdapter(graphObjectAdapter);
                            sort();
                            updateUIStates();
                        }
                    });
                } catch (Exception e) {
                    // adapter not functional maybe because activity is no longer in memory,
                    // code inside activity functional yet, even if you move to another fragment
                    // using another activity
                }
            }
        }).start();
    }

    /**
     * Makes sure that no more than Settings.getMaxSelections groups are selected.
     */
    private void updateSelectedStateInRelationToMaxSelectable() {
        // Keeps the first selected groups in list order up to the cap and clears every later
        // entry. Example: with a cap of 3 and selections at indices 1, 2, 4 and 6, the counter
        // reaches 3 at index 4. Index 5 and index 6 are then set to false, so index 6 loses its
        // selection.
        int counter = 0;
        for (int index = 0; index < graphObjectList.size(); ++index) {
            if (counter >= Settings.getMaxSelections(getActivity())) {
                graphObjectList.get(index).setIsSelected(false);
            } else if (graphObjectList.get(index).isSelected()) ++counter;
        }
    }

    /**
     * Requires a non-null adapter. respondToFabClick checks for null first, and updateUIStates
     * catches the exception.
     */
    private boolean isInSelectionMode() {
        return graphObjectAdapter.getSelection().size() > 0;
    }

    private void syncWithServer() {
        isSyncing = true;
        // A non-null request here is the next page left by onRequestSuccessful, so the call
        // continues paging. Only a null request builds the first-page query for me/groups.
        if (graphRequest == null) {
            graphRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/groups",
                    MeGroup.getParameters(),
                    HttpMethod.GET,
                    callback
            );
        }

        // Paging continues only while the managed-groups permission is approved. Otherwise the
        // spinner and the flag are reset before the user is asked.
        if (Permission.isPermissionApproved(getActivity(), R.string.perm_managed_groups)) {
            graphRequest.executeAsync();
        } else {
            tvEmptyList.setVisibility(View.VISIBLE);
            layout.setRefreshing(false);
            isSyncing = false;
            showRequestPermissionDialog();
        }
    }

    /**
     * Show request permission dialog.
     */
    private void showRequestPermissionDialog() {
        // Confirming leads to requestPermission, which starts a Facebook login that asks for the
        // permission.
        new MaterialDialog.Builder(getActivity())
                .content("Allow BLU to access your Facebook groups that you manage?")
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);
                        requestPermission(R.string.perm_managed_groups);
                    }
                })
                .show();
    }

    /**
     * @param permission is the resource id of the requested permission.
     */
    private void requestPermission(int permission) {
        // The resource id is turned into the permission name string that LoginManager expects.
        List<String> permissions = new ArrayList<>();
        permissions.add(getResources().getString(permission));
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);
    }

    /**
     * Refreshes the names of list indices start through end, one request at a time: each callback
     * sets the name, then calls itself with start + 1 until start reaches end. Example: (2, 4)
     * requests the groups at 2, 3 and 4 in turn, then toasts completion. A failed response still
     * moves on to the next index. This class only calls it with start equal to end, so one request
     * is made.
     */
    private void getGroupNames(final int start, final int end) {
        GraphRequest.Callback groupCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(final GraphResponse response) {
                if (response.getError() == null) {
                    final JSONObject object = response.getJSONObject();
                    if (object != null) {
                        // Valid data found.
                        final String title = object.optString("name");
                        if (title != null) {
                            graphObjectList.get(start).setName(title);
                            // The name is written to both the list and the adapter item at the
                            // same index, then the rows are redrawn.
                            graphObjectAdapter.getItem(start).setName(title);
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                    }
                }
                if (start < end) {
                    try {
                        getGroupNames(start + 1, end);
                    } catch (Exception e) {
                    }
                } else {
                    // Complete.
                    try {
                        Notification.toast(getActivity(), "sync completed");
                        layout.setRefreshing(false);
                    } catch (Exception e) {
                    }
                    isSyncing = false;
                }
            }
        };
        // A start past the end of the list sends no request and finishes at once with the same
        // completion steps.
        if (start < graphObjectList.size()) {
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    graphObjectList.get(start).getId(),
                    Group.getParameters(),
                    HttpMethod.GET,
                    groupCallback
            );
            request.executeAsync();
        } else {
            // Complete.
            Notification.toast(getActivity(), "sync completed");
            try {
                layout.setRefreshing(false);
            } catch (Exception e) {
            }
            isSyncing = false;
        }
    }

    /**
     * Reads the page's data array. When it has entries, they are parsed off the UI thread and
     * merged on it, and the next page is requested or the database is updated. An empty array ends
     * paging. A JSON error ends the sync with a failure toast.
     */
    private void onRequestSuccessful(final GraphResponse response) {
        try {
            final JSONArray list = response.getJSONObject().getJSONArray("data");
            if (list.length() > 0) {
                new AsyncTask() {
                    // this page's groups, put into graphObjectList on the UI thread as it backs
                    // the list shown
                    private final List<GraphObject> page = new ArrayList<>();

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // A malformed entry throws inside the loop and is skipped, so one bad
                        // entry doesn't drop the page. Every new object starts unselected;
                        // updateDatabase later copies stored state onto it by id.
                        for (int index = 0; index < list.length(); ++index) {
                            try {
                                final JSONObject object = list.getJSONObject(index);
                                final String title = object.optString("name");
                                final String id = object.optString("id");
                                final String privacy = object.optString("privacy");
                                final String description = object.optString("description");
                                final String imageUrl = "";
                                page.add(new GraphObject(id, title.trim(), imageUrl,
                                        false, 0, privacy,
                                        description));
                            } catch (JSONException e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Only page 0 clears the list, so later pages append. Example: a first
                        // page of 25 groups replaces the list, and a second page of 25 brings it
                        // to 50.
                        if (currentPage == 0)
                            graphObjectList.clear();
                        graphObjectList.addAll(page);
                        if (graphObjectAdapter != null) graphObjectAdapter.notifyDataSetChanged();
                        // Rebuilds the adapter after each page, so groups appear while paging is
                        // still under way.
                        if (pageCounter == currentPage) {
                            try {
                                populate();
                            } catch (Exception e) {
                                // adapter not functional maybe because activity is no longer in
                                // memory,
                                // code inside activity functional yet, even if you move to another
                                // fragment
                                // using another activity
                            }
                        }
                        // The SDK returns null when there is no next page. That null is stored
                        // here too, so the next refresh starts again at the first page.
                        graphRequest = response.getRequestForPagedResults(GraphResponse
                                .PagingDirection.NEXT);
                        if (graphRequest != null) {
                            ++currentPage;
                            ++pageCounter;
                            // The paged request is given the same callback, so its result comes
                            // back to this method.
                            graphRequest.setCallback(callback);
                            layout.setRefreshing(true);
                            isSyncing = true;
                            // syncWithServer sees the non-null request and executes it, after the
                            // same permission check.
                            syncWithServer();
                        } else {
                            // No more pages.
                            currentPage = 0;
                            pageCounter = 0;
                            // Update database.
                            updateDatabase();
                        }
                    }
                }.execute();
            } else {
                // As after the last page, the counters and the paging request are reset, so the
                // next refresh starts over from the first page.
                currentPage = 0;
                pageCounter = 0;
                graphRequest = null;
                Notification.toast(getActivity(), "no more data");
                // Skips the database write when no groups were collected.
                if (graphObjectList.size() > 0) {
                    // Update database.
                    updateDatabase();
                }
                try {
                    layout.setRefreshing(false);
                } catch (Exception e) {
                }
                isSyncing = false;
            }
        } catch (JSONException e) {
            // The response does not contain the expected JSON data.
            Notification.toast(getActivity(), "sync failed");
            try {
                layout.setRefreshing(false);
            } catch (Exception e1) {
            }
            isSyncing = false;
        }
    }

    /**
     * Shows a non-cancellable progress dialog whose maximum is the list size, then, in the
     * background, matches each fetched group to the stored groups by id, ignoring case. Each match
     * copies its category and selection state, progress advances once per fetched group, and the
     * whole list is written back. Example: 50 fetched and 40 stored groups take up to 2000 id
     * comparisons and 50 progress steps. When reached from the last data page, isSyncing stays
     * true until onPostExecute here.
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
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Load graph objects that are already in the database.
                final List<GraphObject> currentGroups = Accessor.MeGroups.fetchAll(getActivity());

                for (int index = 0; index < MeGroupsFragment.this.graphObjectList.size(); ++index) {
                    // Check if any of the current groups is in the new list fetched from server.
                    for (int index2 = 0; index2 < currentGroups.size(); ++index2) {
                        if (MeGroupsFragment.this.graphObjectList.get(index).getId().equalsIgnoreCase
                                (currentGroups.get(index2).getId())) {
                            // Share the context of the current group.
                            MeGroupsFragment.this.graphObjectList.get(index).setCategoryId
                                    (currentGroups.get(index2).getCategoryId());
                            MeGroupsFragment.this.graphObjectList.get(index).setIsSelected
                                    (currentGroups.get(index2).isSelected());
                            break;
                        }
                    }

                    // Reports index + 1, so the bar reaches exactly the list size on the last
                    // group.
                    publishProgress(index + 1);
                }

                // Update local database.
                Accessor.MeGroups.addAll(getActivity(), graphObjectList);
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
                progressDialog.dismiss();
                Notification.toast(getActivity(), "sync successful");
                layout.setRefreshing(false);
                isSyncing = false;
            }
        }.execute();
    }

    /**
     * The server's user message is used only when it is longer than five characters. A shorter or
     * missing message, whose exception is swallowed, leaves the generic text. graphRequest and the
     * page counters are not reset, so the next pull to refresh sends the same page request again.
     */
    private void onRequestFailed(final FacebookRequestError error) {
        String message = "sync failed";
        try {
            if (error.getErrorUserMessage().length() > 5) {
                message = error.getErrorUserMessage();
            }
        } catch (Exception e) {
        }
        Notification.toast(getActivity(), message);
        try {
            layout.setRefreshing(false);
        } catch (Exception e) {
        }
        updateUIStates();
        isSyncing = false;
    }

    protected String getImageUrl(String id, JSONObject jsonObject) {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        updateSelection(parent, view, position);
    }

    /**
     * The long-press dialog shows the group's upper-cased name and description. REFRESH reloads
     * the name of that one group, COPY LINK puts its Facebook link on the clipboard, and GO TO
     * opens it in WebActivity. Returning true consumes the long press, so no item click follows
     * it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position,
                                   long id) {
        new MaterialDialog.Builder(getActivity())
                .title(graphObjectList.get(position).getName().toUpperCase
                        (Locale.getDefault()))
                .content(graphObjectList.get(position).getDescription())
                .positiveText("REFRESH")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);
                        try {
                            getGroupNames(position, position);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // Copy to clipboard
                        ClipboardManager clipboard =
                                (ClipboardManager) getActivity().getSystemService(Context
                                .CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Facebook Link",
                                graphObjectList.get(position).getFacebookLink());
                        clipboard.setPrimaryClip(clip);
                        Notification.toast(getActivity(), "copied to clipboard");
                    }

                    @Override
                    public void onNeutral(final MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        // Visit the link
                        if (graphObjectList.get(position).getId() != null &&
                                graphObjectList.get(position).getId().length() > 5) {
                            startWebActivity(getActivity(),
                                    graphObjectList.get(position).getFacebookLink(),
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

    private void startWebActivity(final Context context, final String url, final String title) {
        final Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", url);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * Deselecting is always allowed. Selecting is allowed only while the adapter's selection count
     * is below the cap; otherwise the maximum-selection dialog appears and nothing changes.
     * Example: with a cap of 10 and 10 selected, tapping an unselected row shows the dialog, while
     * tapping a selected one drops the count to 9. The change is mirrored into graphObjectList at
     * the same position.
     */
    private void updateSelection(AdapterView<?> parent, View view, int position) {
        if (((GraphObject) parent.getAdapter().getItem(position)).isSelected() == true) {
            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
            graphObjectList.get(position).setIsSelected(false);
        } else {
            if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections
                    (getActivity())) {
                ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
                graphObjectList.get(position).setIsSelected(true);
            } else {
                showMaximumSelectionDialog();
            }
        }
        // Rebinds the tapped row into its existing view so the new state shows without a full
        // redraw.
        parent.getAdapter().getView(position, view, null);
        updateUIStates();
    }

    /**
     * A non-zero subscription type is offered a video ad. Type 0 is offered credits through the ad
     * or a GO PRO payment dialog until the cap reaches 50, then only gets a "max!" toast. The
     * reward handler raises the cap only for type 0. Example: at a cap of 40 the dialog appears, a
     * reward raises it to 50, and the next time only the toast is shown.
     */
    private void showMaximumSelectionDialog() {
        if (Subscription.getSubscription(getActivity()).getType() != 0) {
            new MaterialDialog.Builder(getActivity())
                    .content("You have selected maximum groups (" + Settings.getMaxSelections
                            (getActivity()) +
                            ") per post.\nWe have a sponsored video ad for you, would like to watch it?")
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
                        .content("Get 10 credits to make +10 more group selections or GO PRO to " +
                                "remove ads and have " +
                                "unlimited selections.")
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
                                // Check if logged in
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
            } else Notification.toast(getActivity(), "max!");
        }
    }

    /**
     * Builds a rewarded ad for the same zone string given to AdColony.configure, with the
     * library's confirmation and result dialogs. The outcome arrives in the attempt and reward
     * callbacks below.
     */
    private void showAd() {
        try {
            // Create an ad for a V4VC ad
            v4vc_ad = new AdColonyV4VCAd(getActivity().getResources().getString(R.string
                    .zone_ids))
                    .withListener(MeGroupsFragment.this).
                    withConfirmationDialog().withResultsDialog();

            // and show it!
            v4vc_ad.show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The button takes the accent color when anything is selected and the lighter accent
     * otherwise. The label shows selected over total, for example 3 of 25 as "3/25 my groups". The
     * empty text appears only when an adapter exists and holds no rows.
     */
    private void updateUIStates() {
        try {
            // Set floating action button color.
            int color;
            if (isInSelectionMode()) {
                color = getActivity().getResources().getColor(R.color.accent);
            } else {
                color = getActivity().getResources().getColor(R.color.accent_light);
            }
            fab.setColorNormal(color);
            // Set group counter label.
            if (graphObjectAdapter != null) {
                setLabel(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter
                        .getCount() + " my groups");
            } else {
                setLabel("0/0 my groups");
            }
            // Set group empty label.
            if (graphObjectAdapter != null && graphObjectAdapter.getCount() == 0) {
                tvEmptyList.setVisibility(View.VISIBLE);
            } else {
                tvEmptyList.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Fragment is destroyed when accessing it using callback.
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                respondToFabClick();
                break;
            default:
                break;
        }
    }

    /**
     * Proceeds only when an adapter exists and has a selection, and tells the host first. The
     * preview adapter is created after show(), but the OK callback can only run after this method
     * returns on the UI thread, so selectedGraphObjectsAdapter is set by then. OK passes on the
     * preview's selection only when it is non-empty.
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
                        public void onClick(MaterialDialog dialog, DialogAction
                                which) {
                            if (selectedGraphObjectsAdapter.getSelection() != null &&
                                    selectedGraphObjectsAdapter.getSelection().size() > 0) {
                                startPostActivity(selectedGraphObjectsAdapter.getSelection());
                            } else {
                                Notification.toast(getActivity(), "Select at least one group");
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();

            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(),
                    graphObjectAdapter.getSelection());
            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id
                    .scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps in the preview toggle rows with no cap check, since this list can only
                    // hold groups that were already selected.
                    if (((GraphObject) parent.getAdapter().getItem(position)).isSelected() ==
                            true) {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
                    } else {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
                    }
                    // Rebinds the tapped preview row so its new state shows at once.
                    parent.getAdapter().getView(position, view, null);
                }
            });
        } else {
            Notification.toast(getActivity(), "Select at least one group");
        }
    }

    /**
     * Saves the selection state of the whole list on a worker thread while the result is
     * assembled. The result carries the picked groups, an account summary and the alarm position,
     * then sets a result code and finishes the host activity.
     */
    private void startPostActivity(List<GraphObject> selectedMeGroups) {
        // Save the selection states.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Accessor.MeGroups.update(getActivity(), graphObjectList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Get account details.
        String userProfileName = "User";
        boolean isLoggedInToFacebook = false;
        boolean isSubscribed = false;
        boolean isFacebookAppInstalled = true;
        // With no default Facebook app, the name falls back to "None" and the id to "0".
        String facebookAppName = FacebookApp.getDefaultFacebookApp(getActivity()) == null ?
                "None" :
                FacebookApp.getDefaultFacebookApp(getActivity()).getName();
        String facebookAppId = FacebookApp.getDefaultFacebookApp(getActivity()) == null ?
                "0" :
                FacebookApp.getDefaultFacebookApp(getActivity()).getId();
        String userProfileImageUri = null;
        try {
            // Any failure during this profile lookup is printed and leaves the defaults: "User",
            // not logged in, not subscribed and no picture.
            FacebookSdk.sdkInitialize(getActivity());
            if (Profile.getCurrentProfile() != null) {
                // Logged in to Facebook.
                isLoggedInToFacebook = true;
                userProfileName = Profile.getCurrentProfile().getName();
                // Only subscription type exactly 1 counts as subscribed here.
                isSubscribed = Subscription.getSubscription(getActivity()).getType() == 1;
                // Get image url.
                userProfileImageUri = Profile.getCurrentProfile().getProfilePictureUri(96, 96)
                        .toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set account object.
        Account account = new Account(1,
                userProfileName,
                isLoggedInToFacebook,
                userProfileImageUri,
                facebookAppName,
                facebookAppId,
                isSubscribed,
                isFacebookAppInstalled
        );

        final Intent intent = new Intent();
        intent.putExtra("me_groups", GraphObject.getListAsString(selectedMeGroups));
        intent.putExtra("account", Account.getAsString(account));
        intent.putExtra("alarm_position",
                alarmPosition);

        // The host reads the result under this code and finds the extras me_groups, account and
        // alarm_position.
        getActivity().setResult(Constant.MeGroupsActivity.SELECTED_ME_GROUPS, intent);
        getActivity().finish();
    }

    /**
     * Only true reports are recorded, so the flag never turns back to false.
     */
    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        if (available == true) {
            this.available = available;
        }
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
        // Shows a retry toast when the ad attempt ended without the ad being shown.
        if (adColonyAd.notShown()) {
            Notification.toast(getActivity(), "failed! try again");
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {

    }

    /**
     * Only a successful reward for subscription type 0 raises the cap, by 10 each time. Example: a
     * cap of 20 becomes 30.
     */
    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
        if (adColonyV4VCReward.success()) {
            if (Subscription.getSubscription(getActivity()).getType() ==
                    0) {
                Settings.setMaxSelections(getActivity(),
                        Settings.getMaxSelections(getActivity()) + 10);
                Notification.toast(getActivity(), "congrats! +10");
            }
        }
    }

    /**
     * Search is refused with a "Wait..." toast while a sync is running, because the list is being
     * rebuilt page by page.
     */
    public void search(String query) {
        if (!isSyncing) {
            try {
                graphObjectAdapter.getFilter().filter(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else Notification.toast(getActivity(), "Wait...");
    }

    /**
     * Set the position of an alarm you want to update to this fragment.
     *
     * @param position Alarm position.
     */
    public void setAlarmPosition(final int position) {
        // Stored until startPostActivity returns it in the result intent.
        alarmPosition = position;
    }
}
