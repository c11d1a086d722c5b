/*
 * Shows the user's stored groups as a list filtered by category, with selection, search, sorting
 * and moving selected groups into categories. Lists are read from the local database on worker
 * threads and posted to the UI thread, where populate rebuilds the adapter over graphObjectList. A
 * pull-to-refresh sync reads the groups JSON kept in Settings and replaces the list. It then
 * fetches each group's details from the Facebook Graph API one request at a time by position, and
 * finally copies stored category and selection into the results and saves them. The isSyncing flag
 * spans from the pull to the end of that save and blocks sorting, searching, single refreshes and
 * another pull meanwhile.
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
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.ImportGroupsActivity;
import com.welrilix.blu_user.R;
import com.welrilix.blu.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Group;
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
 * Acts as its own row click, row long-click and FAB click listener; the row listeners are attached
 * in initialise and the FAB click is dispatched by view id in onClick.
 */
public class ManageGroupsFragment extends Fragment
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
    View.OnClickListener {

    public static final String TAG = "manage groups tag";

    /**
     * Host callbacks for the tab label, the current category name and the search state; reassigned
     * from getActivity on each onCreateView.
     */
    private OnFragmentListener onFragmentListener;
    /**
     * Told when the FAB is pressed while rows are selected, before the selection dialog opens.
     */
    private OnFabClickListener onFabClickListener;

    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    /**
     * Root inflated in onCreateView; toggleSearchBar looks up the search row inside it.
     */
    private View view;
    protected ListView listView;
    private MaterialEditText etSearch;
    private TextView tvEmptyList;
    private FloatingActionButton fab;
    /**
     * Pull-to-refresh container whose spinner shows during loads and syncs; each load or sync
     * stops it when it finishes.
     */
    private PullRefreshLayout layout;

    /**
     * Rows of the current category. Worker threads replace the reference wholesale, a sync
     * replaces its contents, and updateSelection and getGroupNames write into it at the same
     * position used for the adapter.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    /**
     * Rebuilt by populate on each load and null until the first load reaches the UI thread, so
     * callers either check for null or catch the exception.
     */
    private GraphObjectAdapter graphObjectAdapter;
    /**
     * Backs the preview list in the FAB dialog; its selection is what MOVE TO hands on.
     */
    private GraphObjectAdapter selectedGraphObjectsAdapter;
    private GraphRequest graphRequest;

    /**
     * select is the next action of select-all (true marks, false clears); isSuccess is set by the
     * stored-groups parse; isOnline follows the connectivity receiver.
     */
    private boolean select = true, isSuccess, isAdLoaded, isOnline;
    private int currentPage = 0, pageCounter = 0;
    /**
     * True from the start of a pull-to-refresh until updateDatabase finishes or the parse finds
     * nothing usable; checked before sorting, searching, refreshing one group and starting another
     * sync.
     */
    private boolean isSyncing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its list and flags, across configuration changes, so onCreate
        // runs once while onCreateView runs for every new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // The host activity must implement both OnFabClickListener and OnFragmentListener, or
        // these casts throw ClassCastException. They are taken on each view, since the host of a
        // retained fragment changes on recreation.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_main, container, false);

        setHasOptionsMenu(true);
        // initialise must run before the loading below, which uses layout and tvEmptyList.
        initialise();
        animateFab();

        // The spinner is stopped by the UI-thread step inside fetchGroups.
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);

        // Categories are read off the UI thread; fetchGroups then starts a second thread for the
        // groups themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Category> categoryList =
                    Accessor.Categories.fetchAll(getActivity(), 0);

                // Title positions: 0 is All, 1 is Unclassified and each position k from 2 up is
                // categoryList[k-2]. All three categories dialogs and both loaders use this same
                // layout.
                List<String> categoryTitles = new ArrayList<>();

                categoryTitles.add("All");
                categoryTitles.add("Unclassified");

                if (categoryList != null && categoryList.size() > 0) {
                    for (int i = 0; i < categoryList.size(); i++) {
                        categoryTitles.add(categoryList.get(i).getName());
                    }
                }

                // The saved index is reused only when it is below the number of titles; otherwise
                // All (0) is shown. With 3 categories (5 titles), a saved 4 is kept and a saved 5
                // or more falls back to 0.
                fetchGroups(categoryList,
                    Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ?
                        Settings.getLastCategorySelected(getActivity()) : 0);
            }
        }).start();

        // Network changes only update isOnline. The receiver is removed in onDestroyView.
        getActivity().registerReceiver(mConnReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return view;
    }

    /**
     * Plays a 1.5 second bounce-in on the FAB on each new view and on resume; any exception from
     * the animation library is printed and ignored.
     */
    public void animateFab() {
        try {
            YoYo.with(Techniques.BounceIn).duration(1500).playOn(fab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the groups for title position i: 0 loads all groups, 1 loads category id 0 and i from
     * 2 up loads categoryList[i-2]. Unlike fetchFromCategory it neither saves i, which came from
     * Settings, nor starts the spinner, which onCreateView started. Each branch replaces
     * graphObjectList off the UI thread, then stops the spinner, names the category to the host
     * and calls populate. Example: with categories Work and Family, i = 3 loads Family.
     */
    private void fetchGroups(final List<Category> categoryList, final int i) {
        switch (i) {
            case 0:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        graphObjectList =
                            Accessor.Groups.fetchAll(getActivity());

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
                        graphObjectList =
                            Accessor.Groups.fetchAll(getActivity(), 0);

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
                        graphObjectList =
                            Accessor.Groups.fetchAll(getActivity(),
                                categoryList.get(i - 2).getId());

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

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the bounce each time the fragment resumes, not only when its view is created.
        animateFab();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registerReceiver in onCreateView, so each view registers and unregisters the
        // receiver once.
        getActivity().unregisterReceiver(mConnReceiver);
    }

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY defaults to false when absent, so a broadcast without it marks
            // the device online.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; select-all returns false so normal menu processing continues;
        // unknown items go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                toggleSearchBar();
                break;

            case R.id.action_sort:
                // The name requests write rows by position, so no sort while syncing.
                if (!isSyncing) {
                    sort();
                } else {
                    Notification.toast(getActivity(), "Wait...");
                }
                break;

            case R.id.action_select_all:
                toggleSelectAll();
                result = false;
                break;

            case R.id.action_categories:
                showCategoriesDialog();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Lists All, Unclassified and the stored categories as a single choice, preselecting the saved
     * position. Choosing one opens its options through showCategoryOptionsDialog. ADD opens
     * showAddCategoryDialog, which does not reopen this list.
     */
    private void showCategoriesDialog() {
        // Read on the calling UI thread, unlike the category read in onCreateView.
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);

        List<String> categoryTitles = new ArrayList<>();

        categoryTitles.add("All");
        categoryTitles.add("Unclassified");

        if (categoryList != null && categoryList.size() > 0) {
            for (int i = 0; i < categoryList.size(); i++) {
                categoryTitles.add(categoryList.get(i).getName());
            }
        }

        // The dialog takes an array, so the titles are copied into one of exactly their size.
        String[] titles = new String[categoryTitles.size()];
        categoryTitles.toArray(titles);

        // The preselected entry uses the same clamp as onCreateView: a saved index is kept only
        // when it is below the number of titles.
        new MaterialDialog.Builder(getActivity())
            .items(titles)
            .itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ?
                Settings.getLastCategorySelected(getActivity()) : 0, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(final MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    showCategoryOptionsDialog(categoryList, i);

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
                    showAddCategoryDialog();
                }
            })
            .positiveText("OK")
            .negativeText("ADD")
            .show();
    }

    /**
     * Positions 0 and 1 have no category object behind them, so they go straight to
     * fetchFromCategory. From 2 on, a Delete, Edit or View menu titled with categoryList[i-2]
     * opens instead.
     */
    private void showCategoryOptionsDialog(final List<Category> categoryList,
        final int i) {

        if (i < 2) {
            fetchFromCategory(categoryList, i);

        } else {
            new MaterialDialog.Builder(getActivity())
                .title(categoryList.get(i - 2).getName())
                .items(new String[]{"Delete", "Edit", "View"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view,
                        int selected, CharSequence charSequence) {
                        switch (selected) {
                            case 0:
                                showDeleteCategoryDialog(categoryList, i);
                                break;

                            case 1:
                                showEditCategoryDialog(categoryList, i);
                                break;

                            case 2:
                                fetchFromCategory(categoryList, i);
                                break;
                        }
                    }
                })
                .show();
        }
    }

    /**
     * Asks to confirm, then off the UI thread detaches the category's groups with removeCategory
     * before deleting the category row, and finally shows All.
     */
    private void showDeleteCategoryDialog(final List<Category> categoryList,
        final int i) {

        new MaterialDialog.Builder(getActivity())
            .content("Delete " + categoryList.get(i - 2).getName() + "?")
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    layout.setRefreshing(true);
                    tvEmptyList.setVisibility(View.GONE);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Accessor.Groups
                                .removeCategory(getActivity(),
                                    categoryList.get(i - 2).getId());

                            Accessor.Categories
                                .delete(getActivity(), categoryList.get(i - 2));

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Showing All reloads the list and also saves position 0, so
                                    // the saved position no longer names the deleted category.
                                    fetchFromCategory(categoryList, 0);
                                }
                            });
                        }
                    }).start();
                }
            })
            .positiveText("OK")
            .negativeText("CANCEL")
            .show();
    }

    /**
     * Prefills the current name. With allowEmptyInput false an empty name cannot be confirmed, and
     * the counter turns red past 32 characters. The new name is set on the in-memory category and
     * written with Accessor.Categories.update on the UI thread. The categories dialog is then
     * reopened so the renamed title shows.
     */
    private void showEditCategoryDialog(final List<Category> categoryList,
        final int i) {

        new MaterialDialog.Builder(getActivity())
            .title("Edit Category")
            .content("Edit name of the category")
            .inputMaxLengthRes(32, R.color.red)
            .input("", categoryList.get(i - 2).getName(), false,
                new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        categoryList.get(i - 2).setName(input.toString());

                        Accessor.Categories
                            .update(getActivity(), categoryList.get(i - 2));

                        Notification.toast(getActivity(), input.toString()
                            + " edited!");

                        showCategoriesDialog();
                    }
                })
            .positiveText("OK")
            .show();
    }

    /**
     * Like fetchGroups, but first saves i as the last selected position and starts the spinner,
     * since it is reached from dialogs. Example: with categories Work and Family, choosing
     * position 2 saves 2 and loads Work's groups, so the next onCreateView reopens Work.
     */
    private void fetchFromCategory(final List<Category> categoryList,
        final int i) {

        Settings.setLastCategorySelected(getActivity(), i);

        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);

        switch (i) {
            case 0:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        graphObjectList =
                            Accessor.Groups.fetchAll(getActivity());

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
                        graphObjectList =
                            Accessor.Groups.fetchAll(getActivity(), 0);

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
                        graphObjectList =
                            Accessor.Groups.fetchAll(getActivity(),
                                categoryList.get(i - 2).getId());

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

                break;
        }
    }

    /**
     * Creates a category from the entered name, limited to 32 characters and not empty, and saves
     * it with Accessor.Categories.add on the UI thread. It does not reopen the categories dialog,
     * so the new title appears the next time that dialog is built.
     */
    private void showAddCategoryDialog() {
        new MaterialDialog.Builder(getActivity())
            .title("Add Category")
            .content("Enter name of the new category")
            .inputMaxLengthRes(32, R.color.red)
            .input("", "", false,
                new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        Category category = new Category(0, input.toString(), 0);
                        Accessor.Categories.add(getActivity(), category);

                        Notification.toast(getActivity(), input.toString()
                            + " added!");
                    }
                })
            .positiveText("OK")
            .show();
    }

    /**
     * Flips the search row between shown and hidden. Hiding clears the text first, which through
     * the TextWatcher filters with an empty string; the host is told the new search state either
     * way.
     */
    public void toggleSearchBar() {
        final LinearLayout llSearch =
            (LinearLayout) view.findViewById(R.id.ll_search);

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
     * Sorts the adapter's rows with GraphObject's comparator; any exception, such as there being
     * no adapter yet, is ignored.
     */
    private void sort() {
        try {
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());
        } catch (Exception e) {
        }
    }

    /**
     * Marks or clears every item on the UI thread, which shows the rows. While marking, the loop
     * stops once the adapter reports as many selected items as Settings.getMaxSelections. With a
     * maximum of 5 and 8 items, only the first 5 are marked. Clearing always goes through every
     * item.
     */
    private void toggleSelectAll() {
        if (graphObjectAdapter == null) return; // nothing loaded yet

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The limit includes rows selected before the call, since the count is read from
                // the adapter on each pass; a row already selected adds nothing when marked again.
                for (int i = 0; i < graphObjectAdapter.getCount() &&
                    (graphObjectAdapter.getSelection().size() <
                        Settings.getMaxSelections(getActivity()) ||
                        !select); i++) {

                    graphObjectAdapter.getItem(i).setIsSelected(select);
                    // The same position in graphObjectList is marked too, as updateSelection does
                    // for single clicks.
                    graphObjectList.get(i).setIsSelected(select);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                    });
                }

                // Flips after every run, so the next select-all does the opposite even when the
                // maximum stopped marking early.
                select = select ? false : true;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUIStates();
                    }
                });
            }
        });
    }

    /**
     * Wires the views of the freshly inflated root; onCreateView calls it after inflating and
     * before any load touches layout or tvEmptyList.
     */
    private void initialise() {
        // setup the list
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // set empty list
        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);

        // setup the editText for search
        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Filters on each keystroke; before the first load the adapter is null and the
                    // exception is ignored.
                    graphObjectAdapter.getFilter().filter(s);
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // set the label of the tab
        setLabel("0/0 Groups");

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        fab.setOnClickListener(this);

        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        // A pull starts a sync only when none is running; a pull during a sync does nothing here,
        // and the running sync stops the spinner when it ends.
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

    /**
     * Forwards the tab text to the host, such as "3/12 Groups".
     */
    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    /**
     * Rebuilds the adapter from graphObjectList on the UI thread, sorts it unless syncing and
     * refreshes the label, the FAB colour and the empty text.
     */
    private void populate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the fragment is detached, getActivity returns null and the resulting
                // exception is ignored, leaving the previous adapter in place.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            graphObjectAdapter =
                                new GraphObjectAdapter(getActivity(), graphObjectList);

                            listView.setAdapter(graphObjectAdapter);
                            // During a sync the rows stay in graphObjectList order, which
                            // getGroupNames relies on when it writes by position.
                            if (!isSyncing) {
                                sort();
                            }
                            updateUIStates();
                        }
                    });
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * True when at least one row is selected; the adapter is dereferenced directly, so callers
     * need one.
     */
    private boolean isInSelectionMode() {
        return graphObjectAdapter.getSelection().size() > 0;
    }

    private void syncWithServer() {
        // Set before starting, so a second pull, a sort or a search in between sees it.
        isSyncing = true;
        getGroupsManually();
    }

    /**
     * Reads the groups JSON kept in Settings on a background thread and turns each entry of its
     * data array into a GraphObject. On the UI thread it then replaces graphObjectList and starts
     * the per-group Graph requests, or shows the import prompt when nothing usable was read.
     */
    private void getGroupsManually() {
        new AsyncTask() {
            // read here off the UI thread; onPostExecute puts it into graphObjectList, which backs
            // the shown adapter
            private List<GraphObject> groups;

            @Override
            protected Object doInBackground(Object[] params) {
                String jsonResult = Settings.getGroups(getActivity());

                if (jsonResult != null) {
                    try {
                        JSONArray jsonArray = new JSONObject(jsonResult)
                            .getJSONArray("data");
                        // The current list is replaced only when the stored array has entries, so
                        // an empty or unreadable result leaves it as it was.
                        if (jsonArray.length() > 0) {
                            groups = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Names start as the placeholder Group and images stay empty;
                                // getGroupNames fills in name, privacy and description afterwards.
                                String id = "", name = "Group", privacy = "",
                                    image = "", description = "";
                                try {
                                    JSONObject jsonObject =
                                        jsonArray.getJSONObject(i);

                                    // optString returns an empty string for a missing key, so an
                                    // entry without an id still becomes a row.
                                    id = jsonObject.optString("id");
                                    privacy = jsonObject.optString("privacy");
                                    description =
                                        jsonObject.optString("description");

                                    groups.add(new GraphObject(id,
                                        name.trim(), image, false, 0, privacy,
                                        description));

                                    // Each entry overwrites isSuccess, so it ends up as the result
                                    // of the last entry read.
                                    isSuccess = true;

                                } catch (JSONException e) {
                                    isSuccess = false;
                                }
                            }
                        } else {
                            isSuccess = false;
                        }
                    } catch (JSONException e) {
                        isSuccess = false;
                    }
                } else {
                    isSuccess = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                if (groups != null) {
                    graphObjectList.clear();
                    graphObjectList.addAll(groups);
                    graphObjectAdapter.notifyDataSetChanged();
                }

                // On success the sync continues: populate rebuilds the adapter unsorted, and
                // getGroupNames runs the request chain whose end calls updateDatabase, which
                // clears isSyncing. Otherwise the sync ends in the else branch below.
                if (graphObjectList.size() > 0 && isSuccess) {
                    try {
                        onFragmentListener.onCategoryChange("All");
                        populate();
                        // End is the list size, one past the last index: with 3 groups, requests
                        // go to positions 0, 1 and 2, and the call for position 3 goes straight to
                        // updateDatabase.
                        getGroupNames(0, graphObjectList.size());

                    } catch (Exception e) {
                        Notification.toast(getActivity(), "sync failed");
                    }
                } else {
                    // OK opens ImportGroupsActivity and HELP shows the help dialog; the empty
                    // text, spinner and flag are reset whichever is pressed.
                    new MaterialDialog.Builder(getActivity())
                        .content("No Facebook groups found. Please import groups.")
                        .positiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog,
                                DialogAction which) {

                                startAddGroupsActivity();
                            }
                        })
                        .negativeText("HELP")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog,
                                DialogAction which) {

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
     * Requests group start from the Graph API with the current access token and
     * Group.getParameters. The callback copies name, privacy and description into position start
     * of both graphObjectList and the adapter, then calls this method for start + 1 until start
     * reaches end, so one request runs at a time and rows fill in order. A failed request leaves
     * its row unchanged but the chain goes on. A single refresh passes start == end: one request,
     * then updateDatabase.
     */
    private void getGroupNames(final int start, final int end) {
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    JSONObject json = response.getJSONObject();
                    if (json != null) {
                        // optString gives an empty string for a missing key, so a response lacking
                        // a field writes an empty string into it.
                        String name = json.optString("name");
                        if (name != null) {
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

        // A start at or past the list size, as at the end of the chain, skips the request and
        // saves directly.
        if (start < graphObjectList.size()) {
            GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphObjectList.get(start).getId(),
                Group.getParameters(),
                HttpMethod.GET,
                callback
            );
            request.executeAsync();
        } else {
            updateDatabase();
        }
    }

    /**
     * Copies stored state into the fetched groups and saves them. For each fetched group it finds
     * the stored group whose id matches ignoring case, and copies its category id and selected
     * flag, so a sync keeps the user's categories and choices. Accessor.Groups.addAll then writes
     * the whole list, and the UI thread closes the progress dialog and ends the sync.
     */
    private void updateDatabase() {
        // a search narrows graphObjectList to the rows shown: the whole list is saved
        final List<GraphObject> graphObjects = graphObjectAdapter.getAllGraphObjects();
        // The dialog cannot be cancelled or auto-dismissed and counts up to the group count, 40
        // steps for 40 groups; onPostExecute dismisses it.
        final MaterialDialog progressDialog =
            new MaterialDialog.Builder(getActivity())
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
                List<GraphObject> currentGroups =
                    Accessor.Groups.fetchAll(getActivity());

                // Compares every fetched group against the stored ones; break stops at the first
                // id match, so a duplicate stored id after it is not used.
                for (int i = 0; i < graphObjects.size(); i++) {
                    for (int j = 0; j < currentGroups.size(); j++) {
                        if (graphObjects.get(i).getId()
                            .equalsIgnoreCase(currentGroups.get(j).getId())) {
                            graphObjects.get(i).setCategoryId(
                                currentGroups.get(j).getCategoryId());
                            graphObjects.get(i).setIsSelected(
                                currentGroups.get(j).isSelected());
                            break;
                        }
                    }

                    // Reports i + 1 so the bar reaches the total after the last group.
                    publishProgress(i + 1);
                }

                Accessor.Groups.addAll(getActivity(), graphObjects);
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
     * Shows the error's user message when it is longer than 5 characters, otherwise "sync failed";
     * a null error or message throws inside the try and also gets the fallback. It then stops the
     * spinner, refreshes label and FAB, and clears isSyncing.
     */
    private void onRequestFailed(FacebookRequestError error) {
        String failedMessage;
        try {
            failedMessage = error.getErrorUserMessage().length() > 5 ?
                error.getErrorUserMessage() : "sync failed";

        } catch (Exception e) {
            failedMessage = "sync failed";
        }

        Notification.toast(getActivity(), failedMessage);

        try {
            layout.setRefreshing(false);
        } catch (Exception e) {
        }

        updateUIStates();

        isSyncing = false;
    }

    /**
     * Returns null in this class; being protected, a subclass can override it.
     */
    protected String getImageUrl(String id, JSONObject jsonObject) {
        return null;
    }

    /**
     * Toggles the selection of the clicked list item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
        updateSelection(parent, view, position);
    }

    /**
     * Shows the group's details with options to refresh it, copy its link or
     * open it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
        final int position, long id) {

        // REFRESH maps to onPositive, COPY LINK to onNegative and GO TO to onNeutral; returning
        // true marks the long click as handled so no plain click follows.
        new MaterialDialog.Builder(getActivity())
            .title(graphObjectList.get(position).getName()
                .toUpperCase(Locale.getDefault()))
            .content(graphObjectList.get(position).getDescription())
            .positiveText("REFRESH")
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);

                    try {
                        // Fetches this one group again; the chain then runs updateDatabase over
                        // the whole list, which ends a sync, so not while one runs.
                        if (!isSyncing) {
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

                    ClipboardManager clipboard =
                        (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip =
                        ClipData.newPlainText("Facebook Link",
                            graphObjectList.get(position).getFacebookLink());

                    clipboard.setPrimaryClip(clip);

                    Notification.toast(getActivity(),
                        "copied to clipboard");
                }

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    super.onNeutral(dialog);
                    // GO TO opens the link only for an id longer than 5 characters; a null or
                    // shorter id, such as the empty one optString gives for a missing key, gets
                    // the link-unavailable toast.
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

    /**
     * Passes link and title under the extra keys "payment link" and "page title"; WebActivity has
     * to read the same keys.
     */
    private void startWebActivity(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);

        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);

        context.startActivity(intent);
    }

    /**
     * Flips the clicked row's selection on the adapter item and on graphObjectList at the same
     * position. getView is then called with the clicked view so only that row is rebound, without
     * a full notifyDataSetChanged, and the label and FAB are refreshed.
     */
    private void updateSelection(AdapterView<?> parent, View view, int position) {
        if (((GraphObject) parent.getAdapter().getItem(position))
            .isSelected()) {

            ((GraphObject) parent.getAdapter().getItem(position))
                .setIsSelected(false);
            graphObjectList.get(position).setIsSelected(false);
        } else {
            ((GraphObject) parent.getAdapter().getItem(position))
                .setIsSelected(true);
            graphObjectList.get(position).setIsSelected(true);
        }

        parent.getAdapter().getView(position, view, null);
        updateUIStates();
    }

    /**
     * Recomputes everything that depends on the selection: accent FAB colour when any row is
     * selected, accent_light otherwise; a label such as "3/12 Groups" from selected and total
     * counts; and the empty text only for an adapter with zero rows. Any exception, for example
     * from a detached fragment, is swallowed.
     */
    private void updateUIStates() {
        try {
            int color;

            if (isInSelectionMode()) {
                color = getActivity().getResources().getColor(R.color.accent);
            } else {
                color =
                    getActivity().getResources().getColor(R.color.accent_light);
            }

            fab.setColorNormal(color);

            if (graphObjectAdapter != null) {
                setLabel(graphObjectAdapter.getSelection().size() + "/"
                    + graphObjectAdapter.getCount() + " Groups");
            } else {
                setLabel("0/0 Groups");
            }

            if (graphObjectAdapter != null &&
                graphObjectAdapter.getCount() == 0) {
                tvEmptyList.setVisibility(View.VISIBLE);
            } else {
                tvEmptyList.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        // Only the FAB is registered with this listener, in initialise.
        switch (v.getId()) {
            case R.id.fab:
                respondToFabClick();
                break;
        }
    }

    /**
     * With at least one row selected, tells the host, then shows a dialog listing the selection in
     * its own adapter. Rows there can be unticked. MOVE TO passes only the rows still ticked to
     * showCategoriesDialog and closes the dialog; with none ticked it shows a toast instead.
     */
    private void respondToFabClick() {
        if (graphObjectAdapter != null && isInSelectionMode()) {
            onFabClickListener.onFabClick();

            MaterialDialog materialDialog =
                new MaterialDialog.Builder(getActivity())
                    .title("Selection")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("MOVE TO")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (selectedGraphObjectsAdapter.getSelection() != null &&
                                selectedGraphObjectsAdapter.getSelection().size() > 0) {

                                showCategoriesDialog(selectedGraphObjectsAdapter.getSelection());

                            } else {
                                Notification.toast(getActivity(), "Select at least " +
                                    "one group");
                            }

                            dialog.dismiss();
                        }
                    })
                    .show();

            // Built after show because the list view exists only once the dialog holds its custom
            // view; the MOVE TO callback reads this field only when pressed, by which time it is
            // set.
            selectedGraphObjectsAdapter =
                new GraphObjectAdapter(getActivity(), graphObjectAdapter.getSelection());

            ListView lvObjects = (ListView) materialDialog.getCustomView()
                .findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only this preview's adapter is consulted and graphObjectList is not written,
                    // so untoggling here narrows what MOVE TO moves.
                    if (((GraphObject) parent.getAdapter().getItem(position))
                        .isSelected()) {

                        ((GraphObject) parent.getAdapter().getItem(position))
                            .setIsSelected(false);
                    } else {
                        ((GraphObject) parent.getAdapter().getItem(position))
                            .setIsSelected(true);
                    }

                    parent.getAdapter().getView(position, view, null);
                }
            });

        } else {
            Notification.toast(getActivity(), "Select at least one group");
        }
    }

    /**
     * Same title list as the other categories dialog, but choosing a position moves
     * selectedGraphObjects there and then shows that category, saving the position as the last
     * selection. Positions 0 and 1 both assign category id 0, then load all groups or category 0;
     * positions from 2 assign categoryList[i-2]. Example: with Work and Family, choosing 2 moves
     * the selection into Work and lists Work.
     */
    private void showCategoriesDialog(final List<GraphObject> selectedGraphObjects) {
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);

        List<String> categoryTitles = new ArrayList<>();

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
            .itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) < categoryTitles.size() ?
                Settings.getLastCategorySelected(getActivity()) : 0, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(MaterialDialog materialDialog, View view, final int i, CharSequence charSequence) {
                    Settings.setLastCategorySelected(getActivity(), i);

                    layout.setRefreshing(true);
                    tvEmptyList.setVisibility(View.GONE);

                    switch (i) {
                        case 0:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // All has no category of its own, so moving to All stores
                                    // category 0, the same as Unclassified.
                                    Accessor.Groups.update(getActivity(), selectedGraphObjects, 0);

                                    graphObjectList =
                                        Accessor.Groups.fetchAll(getActivity());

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
                                    Accessor.Groups.update(getActivity(), selectedGraphObjects, 0);

                                    graphObjectList =
                                        Accessor.Groups.fetchAll(getActivity(), 0);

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
                                    Accessor.Groups.update(getActivity(), selectedGraphObjects,
                                        categoryList.get(i - 2).getId());

                                    graphObjectList =
                                        Accessor.Groups.fetchAll(getActivity(),
                                            categoryList.get(i - 2).getId());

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

                            break;
                    }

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
                    // ADD creates a category and then reopens this dialog with the same selection,
                    // so the new category can be chosen right away.
                    showAddCategoryDialog(selectedGraphObjects);
                }
            })
            .positiveText("OK")
            .negativeText("ADD")
            .show();
    }

    private void showAddCategoryDialog(final List<GraphObject> selectedGraphObjects) {
        new MaterialDialog.Builder(getActivity())
            .title("Add Category")
            .content("Enter name of the new category")
            .inputMaxLengthRes(32, R.color.red)
            .input("", "", false,
                new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        Category category = new Category(0, input.toString(), 0);
                        Accessor.Categories.add(getActivity(), category);

                        Notification.toast(getActivity(), input.toString()
                            + " added!");

                        showCategoriesDialog(selectedGraphObjects);
                    }
                })
            .positiveText("OK")
            .show();
    }

    /**
     * Lets the host filter the list from outside the search row; refused with a toast during a
     * sync, while rows are being written by position.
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
}
