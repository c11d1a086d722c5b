/*
 * Shows the user's liked Graph API pages from the local database and lets the user filter them by
 * category, search, sort and select up to a stored cap, then hands the chosen pages back to the
 * host activity as a result and finishes it. A pull-to-refresh sync requests "me/likes" page by
 * page through one shared callback, appends each page to graphObjectList, and merges the whole
 * list with the stored category and selection data before saving it. graphObjectList backs the
 * list adapter and is replaced or appended by the loaders, the sync and the merge, while isSyncing
 * keeps refreshes and searches from overlapping a running sync. Rewarded video ads raise the
 * selection cap for users whose subscription type is 0. onCreateView must assign the host
 * listeners before initialise, because initialise already reports a label through
 * onFragmentListener.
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
import com.welrilix.blu_user.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu_user.helper.Account;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Page;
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

public class PagesFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
        AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener
{
    private OnFabClickListener onFabClickListener;
    private OnFragmentListener onFragmentListener;
    public static final String TAG = "pages fragment tag";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    /**
     * Backing list for the main adapter. It is replaced wholesale by fetchPages, cleared and
     * appended by each sync page, and indexed by adapter position in the click handlers.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    private GraphObjectAdapter graphObjectAdapter;
    private GraphObjectAdapter selectedGraphObjectsAdapter;
    /**
     * Direction of the next select-all action: true means the next press selects, false means it
     * clears. toggleSelectAll flips it after every pass.
     */
    private boolean select = true;
    private View view;
    private TextView tvEmptyList;
    private PullRefreshLayout layout;
    private FloatingActionButton fab;
    private MaterialEditText etSearch;
    protected ListView listView;
    /**
     * Index of the sync page being processed; 0 makes the next arriving page clear graphObjectList
     * first. Only changed together with pageCounter, so the two are always equal.
     */
    private int currentPage = 0;
    private int pageCounter = 0;
    /**
     * Pending Graph request. Null means the next sync starts at "me/likes"; after each non-empty
     * page it holds the request for the next page, which syncWithServer then runs as is.
     */
    private GraphRequest graphRequest;
    /**
     * True while a sync, a page-name refresh or the database merge runs; it blocks pull-to-refresh
     * and search until it is cleared on the last page, an empty page or a failure.
     */
    private boolean isSyncing = false;
    private boolean isSuccess = false;
    private boolean isOnline = false;
    private boolean isAdLoaded = false;

    /**
     * Tracks connectivity from the system broadcast: a missing EXTRA_NO_CONNECTIVITY counts as
     * online. It is registered in onCreateView and unregistered in onDestroyView, so each view
     * lifetime pairs one registration with one removal.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
        }
    };

    /**
     * Shared callback for every "me/likes" page request, including the next-page requests built in
     * onRequestSuccessful, which reattach it with setCallback.
     */
    private GraphRequest.Callback callback = new GraphRequest.Callback()
    {
        @Override
        public void onCompleted(GraphResponse graphResponse)
        {

            if (graphResponse.getError() == null)
            {
                onRequestSuccessful(graphResponse);
            }
            else
            {
                onRequestFailed(graphResponse.getError());
            }
        }
    };

    private AdColonyV4VCAd v4vc_ad;
    /**
     * Whether a rewarded ad may be shown. Set only from availability reports that say true; the ad
     * dialogs read it before calling showAd.
     */
    private boolean available = false;
    /**
     * Passed back unchanged in the result intent as "alarm_position", set by the host through
     * setAlarmPosition.
     */
    private int alarmPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps this instance and its fields (list, counters, pending request) across activity
        // recreation, which is why onCreateView re-reads the host listeners each time.
        setRetainInstance(true);

        // A missing client option, app id or zone id string skips both the AdColony setup and the
        // listener registration, only printing the stack trace.
        try
        {
            // Configure AdColony
            AdColony.configure(getActivity(),
                    getActivity().getResources().getString(R.string.client_options),
                    getActivity().getResources().getString(R.string.app_id),
                    getActivity().getResources().getString(R.string.zone_ids));

            // Set up listeners to receive reward, ad availability/expiration callbacks
            AdColony.addV4VCListener(this);
            AdColony.addAdAvailabilityListener( this);
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The host of a retained fragment changes on recreation. It must implement both
        // OnFabClickListener and OnFragmentListener; otherwise these casts throw
        // ClassCastException.
        onFabClickListener = (OnFabClickListener) getActivity();

        onFragmentListener = (OnFragmentListener) getActivity();

        // Reuses the main layout; initialise looks up the list, search field, fab and refresh
        // layout in this view, so it must run after inflation.
        view = inflater.inflate(R.layout.fragment_main, container, false);

        setHasOptionsMenu(true);

        initialise();

        // initialise assigns fab, so the bounce animation has to come after it.
        animateFab();

        // The spinner stays on until the loader started below posts its result through fetchPages.
        layout.setRefreshing(true);

        tvEmptyList.setVisibility(View.GONE);

        // Reads categories off the main thread. The titles list matters only for its size, which
        // bounds the stored last-selected index; for example with 3 categories the size is 5, so a
        // stored index of 5 falls back to 0 ("All").
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 2);

                // Titles index 0 and 1 are fixed entries, so category i sits at title index i + 2,
                // the offset fetchPages subtracts.
                List<String> categoryTitles = new ArrayList<>();
                categoryTitles.add("All");
                categoryTitles.add("Unclassified");

                if (categoryList != null && categoryList.size() > 0)
                {
                    for (int i = 0; i < categoryList.size(); i++)
                    {
                        categoryTitles.add(categoryList.get(i).getName());
                    }
                }

                // fetch pages
                fetchPages(categoryList, Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0);
            }
        }).start();

        // register broadcast receiver
        getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return view;
    }

    /**
     * Public so the host can replay the bounce; the try keeps a failed animation from breaking
     * onCreateView or onResume.
     */
    public void animateFab()
    {
        // animate fab
        try
        {
            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(fab);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        // AdColony is paused and resumed with the fragment so ad playback follows the host's
        // visibility.
        super.onPause();
        // Pause AdColony
        AdColony.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        animateFab();
        // Resume AdColony
        AdColony.resume(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Listeners added in onCreate are removed only here, as the retained instance survives
        // view recreation.
        AdColony.removeV4VCListener(this);
        AdColony.removeAdAvailabilityListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean status = true;
        switch (item.getItemId())
        {
            case R.id.action_search:
            {
                toggleSearchBar();
                break;
            }
            case R.id.action_sort:
            {
                sort();
                break;
            }
            case R.id.action_select_all:
            {
                toggleSelectAll();
                // Returning false for select-all reports the menu item as not handled even though
                // the toggle ran.
                status = false;
                break;
            }
            case R.id.action_categories:
            {
                // Category filtering is offered only when the subscription type is not 0; type 0
                // gets the limited-feature dialog instead.
                if (Subscription.getSubscription(getActivity()).getType() != 0)
                {
                    showCategoriesDialog();
                }
                else
                {
                    Dialog.showFeatureLimitedDialog(getActivity(), "Pages Management");
                }
                break;
            }
            default:
            {
                status = super.onOptionsItemSelected(item);
                break;
            }
        }
        return status;
    }

    /**
     * Builds the same "All", "Unclassified", then category-name list as onCreateView, pre-checks
     * the stored choice (or 0 if the stored index is out of range) and reloads the list for the
     * picked index.
     */
    private void showCategoriesDialog()
    {
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 2);

        List<String> categoryTitles = new ArrayList<>();
        categoryTitles.add("All");
        categoryTitles.add("Unclassified");

        if (categoryList != null && categoryList.size() > 0)
        {
            for (int i = 0; i < categoryList.size(); i++)
            {
                categoryTitles.add(categoryList.get(i).getName());
            }
        }

        final String[] items = new String[categoryTitles.size()];
        categoryTitles.toArray(items);

        new MaterialDialog.Builder(getActivity())
                .items(items)
                .itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ? Settings.getLastCategorySelected(getActivity()) : 0, new MaterialDialog.ListCallbackSingleChoice()
                {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, final int which, CharSequence charSequence)
                    {
                        // The index is stored before loading, so a recreated view restores the
                        // same filter through onCreateView.
                        Settings.setLastCategorySelected(getActivity(), which);

                        // fetch pages
                        layout.setRefreshing(true);
                        tvEmptyList.setVisibility(View.GONE);
                        fetchPages(categoryList, which);

                        // Returning true accepts the choice in the single-choice dialog.
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        super.onPositive(dialog);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog)
                    {
                        super.onNegative(dialog);
                        // The MANAGE button opens the category management screen; OK only closes
                        // the dialog.
                        startManagePagesActivity();
                    }
                })
                .negativeText("MANAGE")
                .positiveText("OK")
                .show();
    }

    /**
     * Loads the pages for a title index: 0 reads every stored page, 1 reads pages with category id
     * 0, and any higher index reads by the id of categoryList.get(index - 2). For example index 3
     * loads the second category. Each branch swaps graphObjectList on a worker thread, then on the
     * UI thread stops the spinner, reports the category name to the host and calls populate.
     */
    private void fetchPages(final List<Category> categoryList, final int index)
    {
        switch (index)
        {
            case 0:
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // fetch pages
                        graphObjectList = Accessor.Pages.fetchAll(getActivity());

                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // populate list
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange("All");
                                populate();
                            }
                        });

                    }
                }).start();
                break;
            }
            case 1:
            {
                // "Unclassified" is stored as category id 0.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // fetch pages
                        graphObjectList = Accessor.Pages.fetchAll(getActivity(), 0);

                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // populate list
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange("Unclassified");
                                populate();
                            }
                        });

                    }
                }).start();
                break;
            }
            default:
            {
                // categoryList must hold at least index - 1 entries here; the clamping in the
                // callers only checks the titles size, which is the category count plus 2.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // fetch pages
                        graphObjectList = Accessor.Pages.fetchAll(getActivity(), categoryList.get(index - 2).getId());

                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // populate list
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
    }

    private void startManagePagesActivity()
    {
        Intent intent = new Intent(getActivity(), ManagePagesActivity.class);
        getActivity().startActivity(intent);
    }

    public void toggleSearchBar()
    {
        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
        // The search row's visibility doubles as the toggle state. Hiding it clears the text
        // first, which fires the watcher and filters with an empty phrase, then tells the host
        // that searching ended.
        if (llSearch.getVisibility() == View.VISIBLE)
        {
            etSearch.setText("");
            llSearch.setVisibility(View.GONE);
            onFragmentListener.isSearching(false);
        }
        else
        {
            llSearch.setVisibility(View.VISIBLE);
            onFragmentListener.isSearching(true);
        }
    }

    private void sort()
    {
        try
        {
            // Sorting runs on the adapter, not on graphObjectList; before any adapter exists the
            // call throws and the empty catch ignores it.
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());
        }
        catch (Exception e)
        {
        }
    }

    private void toggleSelectAll()
    {
        if (graphObjectAdapter == null) return; // nothing loaded yet
        // Walks the adapter rows, setting each to the value of select on both the adapter item and
        // the list entry at the same index. Selecting stops at the first row where the selection
        // already reached the cap, while clearing never stops early. For example with a cap of 10
        // and 40 rows, the first 10 rows are selected.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < graphObjectAdapter.getCount(); i++)
                {
                    if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity()) || !select)
                    {
                        graphObjectAdapter.getItem(i).setIsSelected(select);
                        graphObjectList.get(i).setIsSelected(select);
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                graphObjectAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else
                    {
                        break;
                    }
                }

                // Flipped even when the cap cut the pass short, so the next press clears.
                select = !select;

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // After a select pass select is now false, so the cap dialog follows every
                        // select-all, whether or not the cap was reached.
                        if (!select)
                        {
                            showMaximumSelectionDialog();
                        }

                        updateUIStates();
                    }
                });
            }
        });
    }

    /**
     * Binds the views and listeners; it calls setLabel, so onFragmentListener must already be set.
     */
    private void initialise()
    {
        // initialise list view
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);
        // instantiate components
        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                try
                {
                    // Filtering goes through the adapter's filter, and any failure, such as no
                    // adapter before the first load, is ignored.
                    graphObjectAdapter.getFilter().filter(s);
                }
                catch (Exception e)
                {
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        setLabel("0/0 Pages");
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        fab.setOnClickListener(this);
        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull during a running sync does nothing, which keeps a second request chain
                // from starting against the same graphObjectList.
                if (!isSyncing)
                {
                    tvEmptyList.setVisibility(View.GONE);

                    syncWithServer();
                }
            }
        });
    }

    private void setLabel(String label)
    {
        onFragmentListener.onDataChange(label);
    }


    /**
     * Trims selections to the current cap on a worker thread, then on the UI thread wraps
     * graphObjectList in a new adapter, sorts it and refreshes the fab, label and empty text. Each
     * call replaces the adapter, so any active filter text is not reapplied. Exceptions, for
     * example from a detached fragment, are swallowed and leave the old adapter.
     */
    private void populate()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // modify selected state in relation to the current maximum selection
                    updateSelectedStateInRelationToMaxSelectable();

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);
                            listView.setAdapter(graphObjectAdapter);
                            sort();
                            updateUIStates();
                        }
                    });
                }
                catch (Exception e)
                {

                }
            }
        }).start();

    }

    /**
     * Keeps the first cap-many selected entries in list order and clears every later one. Example
     * with a cap of 2 and selections [T, F, T, T, T]: the count reaches 2 at index 2, so indices 3
     * and 4 become F.
     */
    private void updateSelectedStateInRelationToMaxSelectable()
    {
        int selectedCounter = 0;

        for (int i = 0; i < graphObjectList.size(); i++)
        {
            // Once the count reaches the cap every remaining entry is cleared, selected or not,
            // and counting stops.
            if (selectedCounter >= Settings.getMaxSelections(getActivity()))
            {
                graphObjectList.get(i).setIsSelected(false);
            }
            else if (graphObjectList.get(i).isSelected())
            {
                selectedCounter++;
            }
        }
    }

    private boolean isInSelectionMode()
    {
        // Callers must ensure the adapter exists; updateUIStates relies on its catch when it does
        // not.
        return graphObjectAdapter.getSelection().size() > 0;
    }

    private void syncWithServer()
    {

        // Set before the permission check; the refusal branch below resets it.
        isSyncing = true;

        // instantiate graph request
        if (graphRequest == null)
        {
            // Only built when no next-page request is pending, so a paged sync continues from the
            // request stored by onRequestSuccessful.
            graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/likes", Page.getParameters(), HttpMethod.GET, callback);
        }

        // execute request
        if (Permission.isPermissionApproved(getActivity(), R.string.perm_pages))
        {
            graphRequest.executeAsync();
        }
        else
        {
            // Without the pages permission no request is sent; the list shows its empty text, the
            // spinner stops and the user is asked to grant access.
            tvEmptyList.setVisibility(View.VISIBLE);
            layout.setRefreshing(false);
            isSyncing = false;
            showRequestPermissionDialog();
        }
    }

    private void showRequestPermissionDialog()
    {
        new MaterialDialog.Builder(getActivity())
                .content("Allow BLU to access your Facebook pages?")
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        super.onPositive(dialog);

                        requestPermission(R.string.perm_pages);
                    }
                })
                .show();

    }

    /**
     * request an additional permission from the user
     *
     * @param permission - permission to be requested
     */
    private void requestPermission(int permission)
    {
        // The argument is a string resource id that resolves to the permission name sent to the
        // login manager as a read permission.
        List<String> permissions = new ArrayList<String>();
        permissions.add(getResources().getString(permission));

        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);

    }

    /**
     * Refreshes names for list indices start to end one request at a time: each request's callback
     * sets the name on the list entry and the adapter item at start, then asks for start + 1 until
     * end. A failed response skips the name but still continues the chain. The long-click dialog
     * calls it with start equal to end to refresh a single page.
     */
    private void getPageNames(final int start, final int end)
    {

        GraphRequest.Callback pageCallback = new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse graphResponse)
            {

                if (graphResponse.getError() == null)
                {

                    JSONObject jsonObject = graphResponse.getJSONObject();
                    if (jsonObject != null)
                    {
                        String name = jsonObject.optString("name");
                        if (name != null)
                        {
                            // The name is written to both the list entry and the adapter item at
                            // the same index, as the adapter may hold its own items.
                            graphObjectList.get(start).setName(name);
                            graphObjectAdapter.getItem(start).setName(name);
                            // update listview
                            graphObjectAdapter.notifyDataSetChanged();
                        }

                    }

                }

                // The last index of the chain ends the sync: it shows the toast, stops the spinner
                // and clears isSyncing.
                if (start < end)
                {
                    try
                    {
                        getPageNames(start + 1, end);
                    }
                    catch (Exception e)
                    {

                    }
                }
                else
                {
                    try
                    {

                        Notification.toast(getActivity(), "sync completed");

                        layout.setRefreshing(false);

                    }
                    catch (Exception e)
                    {

                    }

                    isSyncing = false;

                }

            }
        };

        // An index past the end of the list ends the chain at once without a request.
        if (start < graphObjectList.size())
        {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), graphObjectList.get(start).getId(), Page.getParameters(), HttpMethod.GET, pageCallback);
            request.executeAsync();
        }
        else
        {
            Notification.toast(getActivity(), "sync completed");

            try
            {
                layout.setRefreshing(false);
            }
            catch (Exception e)
            {

            }

            isSyncing = false;
        }

    }

    /**
     * A sync is paged. Each "me/likes" page lands here, is appended to graphObjectList and
     * displayed, and then the next page is requested. The last page, or an empty page, resets the
     * counters and writes the merged list to the database.
     */
    private void onRequestSuccessful(final GraphResponse graphResponse)
    {
        // Runs on the shared callback for each "me/likes" page. A non-empty "data" array is parsed
        // off the UI thread and merged on it; an empty one ends the sync; a response without
        // "data" is reported as a failed sync.
        try
        {
            final JSONArray list = graphResponse.getJSONObject().getJSONArray("data");

            if (list.length() > 0)
            {
                // The raw AsyncTask parses in doInBackground and touches graphObjectList and the
                // adapter only in onPostExecute, on the UI thread.
                new AsyncTask()
                {
                    // this page's pages, put into graphObjectList on the UI thread as it backs the
                    // list shown
                    private final List<GraphObject> page = new ArrayList<>();

                    @Override
                    protected Object doInBackground(Object[] params)
                    {
                        for (int i = 0; i < list.length(); i++)
                        {
                            try
                            {
                                JSONObject jsonObject = list.getJSONObject(i);

                                String name = jsonObject.optString("name");
                                String id = jsonObject.optString("id");
                                String privacy = jsonObject.optString("privacy");
                                String description = jsonObject.optString("description");
                                String imageUrl = "";

                                // Each page starts unselected with category 0 and an empty image
                                // URL; the stored category and selection are copied back later in
                                // updateDatabase. Entries that fail to parse are skipped.
                                page.add(new GraphObject(id, name.trim(), imageUrl, false, 0, privacy, description));

                            }
                            catch (JSONException e)
                            {
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o)
                    {
                        super.onPostExecute(o);

                        // Only the first page of a sync replaces the list; later pages append to
                        // it.
                        if (currentPage == 0)
                        {
                            graphObjectList.clear();
                        }
                        graphObjectList.addAll(page);
                        if (graphObjectAdapter != null) graphObjectAdapter.notifyDataSetChanged();

                        // The two counters only ever change together, so this holds on every page
                        // and populate rebuilds the adapter after each one.
                        if (pageCounter == currentPage)
                        {

                            try
                            {
                                populate();
                            }
                            catch (Exception e)
                            {

                            }

                        }

                        // The next-page request is kept in graphRequest, so syncWithServer runs it
                        // rather than building a fresh "me/likes" request.
                        graphRequest = graphResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

                        if (graphRequest != null)
                        {
                            currentPage++;
                            pageCounter++;
                            graphRequest.setCallback(callback);
                            layout.setRefreshing(true);
                            isSyncing = true;
                            syncWithServer();
                        }
                        else
                        {
                            // Last page reached: counters go back to 0 so the next sync clears the
                            // list again, and the merged list is saved.
                            currentPage = 0;
                            pageCounter = 0;
                            updateDatabase();
                        }
                    }
                }.execute();
            }
            else
            {
                // An empty page ends the sync. As after the last page, the counters and the
                // paging request are reset, so the next sync starts over from the first page. The
                // merge and save run only if earlier pages put anything in the list.
                currentPage = 0;
                pageCounter = 0;
                graphRequest = null;
                Notification.toast(getActivity(), "no more data");

                if (graphObjectList.size() > 0)
                {
                    updateDatabase();
                }

                try
                {
                    layout.setRefreshing(false);
                }
                catch (Exception e)
                {

                }

                isSyncing = false;

            }
        }
        catch (JSONException e)
        {
            // Reached when the response has no "data" array. The counters and pending request are
            // left as they are.
            Notification.toast(getActivity(), "sync failed");

            try
            {
                layout.setRefreshing(false);
            }
            catch (Exception e1)
            {

            }

            isSyncing = false;
        }
    }

    /**
     * Merges the synced list with the stored pages, then saves it, showing a non-cancellable
     * progress dialog whose maximum is the list size. For example 3 synced pages publish progress
     * 1, 2 and 3.
     */
    private void updateDatabase()
    {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .content("Updating...")
                .cancelable(false)
                .autoDismiss(false)
                .progress(false, graphObjectList.size(), true)
                .build();

        new AsyncTask<Void, Integer, Void>()
        {

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected void onProgressUpdate(Integer[] values)
            {
                super.onProgressUpdate(values);
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                // For each synced page the stored pages are searched by id, ignoring case; the
                // first match supplies the category id and selection state, so user choices
                // survive a sync. Pages with no match keep category 0 and no selection.
                List<GraphObject> currentPages = Accessor.Pages.fetchAll(getActivity());

                for (int i = 0; i < graphObjectList.size(); i++)
                {
                    for (int j = 0; j < currentPages.size(); j++)
                    {
                        if (graphObjectList.get(i).getId().equalsIgnoreCase(currentPages.get(j).getId()))
                        {
                            graphObjectList.get(i).setCategoryId(currentPages.get(j).getCategoryId());
                            graphObjectList.get(i).setIsSelected(currentPages.get(j).isSelected());
                            break;
                        }
                    }

                    // One progress step per synced page, whether or not it matched.
                    publishProgress(i + 1);
                }

                // Saves the merged list through the database accessor once the loop is done.
                Accessor.Pages.addAll(getActivity(), graphObjectList);

                return null;
            }

            @Override
            protected void onPostExecute(Void o)
            {
                super.onPostExecute(o);

                // Ends the sync: dismisses the dialog, stops the spinner and clears isSyncing.
                progressDialog.dismiss();

                Notification.toast(getActivity(), "sync successful");

                layout.setRefreshing(false);

                isSyncing = false;
            }

        }.execute();
    }

    /**
     * Shows the error's user message when it is longer than 5 characters, otherwise "sync failed";
     * a null message throws inside the try and keeps the default.
     */
    private void onRequestFailed(FacebookRequestError error)
    {
        String errorMessage = "sync failed";

        try
        {
            if (error.getErrorUserMessage().length() > 5)
            {
                errorMessage = error.getErrorUserMessage();
            }
        }
        catch (Exception e)
        {
        }

        Notification.toast(getActivity(), errorMessage);

        try
        {
            layout.setRefreshing(false);
        }
        catch (Exception e)
        {

        }

        // The counters and any pending next-page request are left unchanged here.
        updateUIStates();

        isSyncing = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        updateSelection(parent, view, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
    {

        // The dialog reads graphObjectList at the clicked position: REFRESH re-fetches that page's
        // name, COPY LINK puts its link on the clipboard, and GO TO opens it in the in-app
        // browser.
        new MaterialDialog.Builder(getActivity())
                .title(graphObjectList.get(position).getName().toUpperCase(Locale.getDefault()))
                .content(graphObjectList.get(position).getDescription())
                .positiveText("REFRESH")
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        super.onPositive(dialog);

                        try
                        {
                            getPageNames(position, position);
                        }
                        catch (Exception e)
                        {

                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog)
                    {
                        super.onNegative(dialog);

                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Facebook Link", graphObjectList.get(position).getFacebookLink());
                        clipboard.setPrimaryClip(clip);

                        Notification.toast(getActivity(), "copied to clipboard");

                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog)
                    {
                        super.onNeutral(dialog);

                        // Ids of 5 characters or fewer, or null, are treated as having no usable
                        // link.
                        if (graphObjectList.get(position).getId() != null && graphObjectList.get(position).getId().length() > 5)
                        {
                            startWebActivity(getActivity(), graphObjectList.get(position).getFacebookLink(), graphObjectList.get(position).getName());
                        }
                        else
                        {
                            Notification.toast(getActivity(), "link unavailable!");
                        }

                    }

                })
                .negativeText("COPY LINK")
                .neutralText("GO TO")
                .show();

        // Returning true consumes the long press so no item click follows.
        return true;
    }

    /**
     * Opens WebActivity with the link and title under the extra keys shown.
     */
    private void startWebActivity(Context context, String link, String title)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * Toggles the tapped row. Clearing is always allowed; selecting is allowed only while the
     * selection is below the cap, otherwise the cap dialog is shown and nothing changes. The state
     * is set on the adapter item and on graphObjectList at the same position.
     */
    private void updateSelection(AdapterView<?> parent, View view, int position)
    {
        // toggle item selection
        if (((GraphObject) parent.getAdapter().getItem(position)).isSelected())
        {
            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
            graphObjectList.get(position).setIsSelected(false);
        }
        else if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity()))
        {
            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
            graphObjectList.get(position).setIsSelected(true);
        }
        else
        {
            showMaximumSelectionDialog();
        }

        // Re-binds the tapped row with its existing view so the change shows without notifying the
        // whole list.
        parent.getAdapter().getView(position, view, null);

        updateUIStates();
    }

    /**
     * Chooses the offer shown when the cap is hit: subscription type other than 0 offers a video
     * ad; type 0 offers credits by ad or a payment dialog while the cap is below 50, and only a
     * "max!" toast from 50 on.
     */
    private void showMaximumSelectionDialog()
    {
        if (Subscription.getSubscription(getActivity()).getType() != 0)
        {
            new MaterialDialog.Builder(getActivity())
                    .content("You have selected maximum pages (" + Settings.getMaxSelections(getActivity()) + ") per post.\nWe have a sponsored video ad for you, would like to watch it?")
                    .callback(new MaterialDialog.ButtonCallback()
                    {
                        @Override
                        public void onPositive(MaterialDialog dialog)
                        {
                            super.onPositive(dialog);
                            // The ad is shown only if an availability report has come in;
                            // otherwise the user is told to retry.
                            if (available)
                            {
                                showAd();
                            }
                            else
                            {
                                Notification.toast(getActivity(), "unavailable! try again");
                            }
                        }
                    })
                    .positiveText("YES")
                    .show();
        }
        else
        {
            if (Settings.getMaxSelections(getActivity()) < 50)
            {
                new MaterialDialog.Builder(getActivity())
                        .title("Remove Ads")
                        .content("Get 10 credits to make +10 more page selections or GO PRO to remove ads and have unlimited selections.")
                        .callback(new MaterialDialog.ButtonCallback()
                        {
                            @Override
                            public void onPositive(MaterialDialog dialog)
                            {
                                super.onPositive(dialog);
                                if (available)
                                {
                                    showAd();
                                }
                                else
                                {
                                    Notification.toast(getActivity(), "unavailable! try again");
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog)
                            {
                                super.onNegative(dialog);

                                // Payment needs a logged-in profile.
                                if (Profile.getCurrentProfile() != null)
                                {
                                    Dialog.showPaymentDialog(getActivity());
                                }
                                else
                                {
                                    Notification.toast(getActivity(), "Log in to Facebook");
                                }
                            }
                        })
                        .negativeText("GO PRO")
                        .positiveText("GET CREDITS")
                        .show();
            }
            else
            {
                Notification.toast(getActivity(), "max!");
            }
        }
    }

    /**
     * Builds a rewarded ad for the configured zone with confirmation and result dialogs; the
     * reward arrives in onAdColonyV4VCReward, and a missing zone string only prints the stack
     * trace.
     */
    private void showAd()
    {
        // Request a V4VC ad for the configured zone.
        // V4VC reward status will be received in the
        // onAdColonyV4VCReward callback method.
        try
        {
            v4vc_ad = new AdColonyV4VCAd(getActivity().getResources().getString(R.string.zone_ids)).
                    withListener(PagesFragment.this).
                    withConfirmationDialog().
                    withResultsDialog();
            v4vc_ad.show();
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the fab colour, the count label and the empty text. Before any adapter exists
     * isInSelectionMode throws and the catch skips the whole update.
     */
    private void updateUIStates()
    {
        try
        {
            // change fab state
            int colorPrimary;

            // The stronger accent means at least one page is selected, so the fab will proceed.
            if (isInSelectionMode())
            {
                colorPrimary = getActivity().getResources().getColor(R.color.accent);
            }
            else
            {
                colorPrimary = getActivity().getResources().getColor(R.color.accent_light);
            }

            fab.setColorNormal(colorPrimary);

            // update label
            if (graphObjectAdapter != null)
            {
                // Label format is selected/total rows in the adapter, for example "3/40 Pages".
                setLabel(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter.getCount() + " Pages");
            }
            else
            {
                setLabel("0/0 Pages");
            }

            // The empty text shows only for an adapter with no rows, not when no adapter exists.
            if (graphObjectAdapter != null && graphObjectAdapter.getCount() == 0)
            {
                tvEmptyList.setVisibility(View.VISIBLE);
            }
            else
            {
                tvEmptyList.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.fab:
                respondToFabClick();
                break;
        }
    }

    /**
     * With at least one page selected it notifies the host, then shows a preview dialog of the
     * selection in which rows can be toggled off; OK passes the pages still selected there to
     * startPostActivity. With no selection it only shows a toast.
     */
    private void respondToFabClick()
    {
        if (graphObjectAdapter != null && isInSelectionMode())
        {
            onFabClickListener.onFabClick();

            MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                    .title("Selection")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which)
                        {

                            // selectedGraphObjectsAdapter is assigned right after show() returns
                            // and before any button press can run this callback.
                            if (selectedGraphObjectsAdapter.getSelection() != null && selectedGraphObjectsAdapter.getSelection().size() > 0)
                            {
                                startPostActivity(selectedGraphObjectsAdapter.getSelection());
                            }
                            else
                            {
                                Notification.toast(getActivity(), "Select at least one page");
                            }

                            dialog.dismiss();
                        }
                    }).show();

            // The preview adapter is filled from the main adapter's current selection and bound to
            // the list inside the dialog's custom view.
            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(), graphObjectAdapter.getSelection());
            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Toggling in the preview has no cap check, as it can only shrink or restore
                    // the shown selection.
                    if (((GraphObject) parent.getAdapter().getItem(position)).isSelected())
                    {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
                    }
                    else
                    {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
                    }

                    parent.getAdapter().getView(position, view, null);
                }
            });
        }
        else
        {
            Notification.toast(getActivity(), "Select at least one page");
        }
    }

    /**
     * Saves the selection state of graphObjectList on a worker thread, builds an Account for the
     * current login, then returns the selected pages, the alarm position and the account as
     * strings in the result intent and finishes the host. The save thread runs while the host is
     * finishing.
     */
    private void startPostActivity(final List<GraphObject> selectedPages)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // update selection
                try
                {
                    Accessor.Pages.update(getActivity(), graphObjectList);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();


        // Defaults for a logged-out user: account name "User", no image, not subscribed.
        String accountName = "User";
        String imageURL = null;
        String appName;
        String appId;
        boolean isUserLoggedIn = false;
        boolean isInstalled = true;
        boolean isUserSubscribed = false;

        // Without a default app, the name "None" and id "0" are sent.
        if (FacebookApp.getDefaultFacebookApp(getActivity()) == null)
        {
            appName = "None";
        }
        else
        {
            appName = FacebookApp.getDefaultFacebookApp(getActivity()).getName();
        }

        if (FacebookApp.getDefaultFacebookApp(getActivity()) == null)
        {
            appId = "0";
        }
        else
        {
            appId = FacebookApp.getDefaultFacebookApp(getActivity()).getId();
        }

        try
        {
            FacebookSdk.sdkInitialize(getActivity());

            if (Profile.getCurrentProfile() != null)
            {
                accountName = Profile.getCurrentProfile().getName();
                isUserLoggedIn = true;

                // Only subscription type 1 counts as subscribed here.
                if (Subscription.getSubscription(getActivity()).getType() == 1)
                {
                    isUserSubscribed = true;
                }
                else
                {
                    isUserSubscribed = false;
                }

                // Uses a 96x96 profile picture URI.
                imageURL = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The first argument and the installed flag are fixed values for every returned account.
        Account account = new Account(1, accountName, isUserLoggedIn, imageURL, appName, appId, isUserSubscribed, isInstalled);

        Intent intent = new Intent();
        intent.putExtra("pages", GraphObject.getListAsString(selectedPages));
        intent.putExtra("alarm_position", alarmPosition);
        intent.putExtra("account", Account.getAsString(account));
        // The result code comes from Constant.PagesActivity.SELECTED_PAGES, so the caller must
        // check for that code to read the extras.
        getActivity().setResult(Constant.PagesActivity.SELECTED_PAGES, intent);
        getActivity().finish();
    }

    /**
     * Only true reports are stored, so a later false report leaves available unchanged.
     */
    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId)
    {
        if (available)
        {
            this.available = available;
        }
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd)
    {
        // An attempt that ended without showing the ad asks the user to retry.
        if (adColonyAd.notShown())
        {
            Notification.toast(getActivity(), "failed! try again");
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd)
    {

    }

    /**
     * A successful reward raises the cap by 10 for subscription type 0, for example from 20 to 30;
     * other types get no change.
     */
    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward)
    {
        if (adColonyV4VCReward.success())
        {
            if (Subscription.getSubscription(getActivity()).getType() == 0)
            {
                Settings.setMaxSelections(getActivity(), Settings.getMaxSelections(getActivity()) + 10);
                Notification.toast(getActivity(), "congrats! +10");
            }
        }

    }

    /**
     * Public entry for the host's search; it filters the adapter unless a sync is running, in
     * which case the user is asked to wait.
     */
    public void search(String searchPhrase)
    {
        if (!isSyncing)
        {
            try
            {
                graphObjectAdapter.getFilter().filter(searchPhrase);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Notification.toast(getActivity(), "Wait...");
        }
    }

    /**
     * Stored so startPostActivity can return it as "alarm_position".
     */
    public void setAlarmPosition(int alarmPosition)
    {
        this.alarmPosition = alarmPosition;
    }

}
