/*
 * Loads a stored set of Facebook group ids into a list, fills in each group's details from the
 * Graph API, and saves the result to the local database. The stored JSON text from Settings is
 * parsed off the UI thread into graphObjectList. The list is then capped and bound to a new
 * adapter, and one Graph request per group runs in order, each callback starting the next.
 * isSyncing is set when a sync starts and cleared when the request chain, the empty-result branch
 * or the save finishes, and many user actions are refused while it is set. New group text comes
 * from a dialog, either typed or prefilled from a file passed to processFile, and is checked for a
 * JSON "data" array before it is stored and synced.
 */
package com.welrilix.blu_user.fragment;

import android.content.BroadcastReceiver;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.R;
import com.welrilix.blu.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Group;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.Utils;
import com.welrilix.blu.interfaces.OnFileRequestListener;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;
import com.welrilix.blu.notification.Notification;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item click listener for the list and the click listener for both floating buttons.
 * It is kept across activity recreation, so its fields outlive the views it builds.
 */
public class ImportGroupsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    public static final String TAG = "add groups fragment tag";
    private GraphObjectAdapter graphObjectAdapter;
    /**
     * Cleared and refilled in place on each sync, so adapters built over it see the new contents.
     * Item dialogs index it by list position, and getGroupNames indexes it by request number.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    private View view;
    protected ListView listView;
    private MaterialEditText etSearch;
    private TextView tvEmptyList;
    private FloatingActionButton fab, fabSave;
    private PullRefreshLayout layout;
    private boolean select = true;
    /**
     * Set by syncWithServer and cleared only when a sync or save finishes. The menu, buttons,
     * pull-to-refresh, search and item refresh all check it.
     */
    private boolean isSyncing = false;
    /**
     * Written by the background parse and read in its onPostExecute to choose between fetching
     * details and asking for an import source.
     */
    private boolean isSuccess = false;
    /**
     * Kept current by mConnReceiver.
     */
    private boolean isOnline = false;
    private OnFabClickListener onFabClickListener;
    private OnFragmentListener onFragmentListener;
    private OnFileRequestListener onFileRequestListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so graphObjectList and the flags persist
        // while onCreateView rebuilds the views and starts a fresh sync each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement all three listener interfaces, otherwise these casts
        // throw ClassCastException. They are taken on each view, since the host of a retained
        // fragment changes on recreation.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();
        onFileRequestListener = (OnFileRequestListener) getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        setHasOptionsMenu(true);
        // initialise must come first, because animateFab needs fab, and syncWithServer needs
        // tvEmptyList and layout.
        initialise();
        animateFab();
        syncWithServer();
        // Registered once per created view and unregistered in onDestroyView, so each registration
        // has a matching release.
        getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return view;
    }

    /**
     * Receives connectivity broadcasts for as long as the view exists.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the no-connectivity extra uses the false default, so it counts
            // as online.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };

    /**
     * Plays a 1500 ms bounce on the add button. It runs on view creation and on each resume, and
     * any failure is only printed.
     */
    public void animateFab() {
        try {
            YoYo.with(Techniques.BounceIn).duration(1500).playOn(fab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the entry bounce whenever the fragment returns to the foreground.
        animateFab();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so the receiver does not outlive the view.
        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Sort and save both touch the list, so they wait until no sync is running. Unknown items
        // fall through to the default handling.
        switch (item.getItemId()) {
            case R.id.action_sort:
                if (!isSyncing) {
                    sort();
                } else {
                    Notification.toast(getActivity(), "Wait...");
                }
                break;
            case R.id.action_save:
                if (!isSyncing) {
                    // Save is offered only when the list exists.
                    if (graphObjectList != null) {
                        showUpdateDatabaseDialog();
                    }
                } else {
                    Notification.toast(getActivity(), "Wait...");
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Hides the bar if it is shown and shows it otherwise, telling the host the new search state
     * each time.
     */
    public void toggleSearchBar() {
        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
        if (llSearch.getVisibility() == View.VISIBLE) {
            // Clearing the text makes the TextWatcher refilter with an empty query before the bar
            // is hidden.
            etSearch.setText("");
            llSearch.setVisibility(View.GONE);
            onFragmentListener.isSearching(false);
        } else {
            llSearch.setVisibility(View.VISIBLE);
            onFragmentListener.isSearching(true);
        }
    }

    /**
     * Light tints mark a sync in progress and normal tints mark idle. Failures, such as buttons
     * that do not exist yet, are printed and ignored.
     */
    private void updateFabState() {
        try {
            if (isSyncing) {
                fab.setColorNormalResId(R.color.accent_light);
                fabSave.setColorNormalResId(R.color.primary_light);
            } else {
                fab.setColorNormalResId(R.color.accent);
                fabSave.setColorNormalResId(R.color.primary);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the adapter's items with GraphObject's comparator. Any failure is logged rather than
     * shown to the user.
     */
    private void sort() {
        try {
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());
        } catch (Exception e) {
            Notification.log("GraphObject", e.toString());
        }
    }

    private void initialise() {
        //list
        listView = (ListView) view.findViewById(R.id.scroll);
        // The list view gets no adapter here. populate attaches one once data has loaded.
        listView.setOnItemClickListener(this);
        // the name requests write through the adapter and may answer before populate has built it
        graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);
        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);
        //search box edit text
        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The adapter is built up front in initialise, so typing early filters the
                    // still empty list; an exception is dropped.
                    graphObjectAdapter.getFilter().filter(s);
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //stats bar
        setLabel("0/0 Groups");
        //floating action buttons
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fabSave = (FloatingActionButton) view.findViewById(R.id.fab_save);
        fab.setImageResource(R.drawable.ic_content_add);
        fabSave.setImageResource(R.drawable.ic_content_save);
        // The save button starts hidden, so saving is reached through the menu or the prompt after
        // a sync.
        fabSave.setVisibility(View.GONE);
        fab.setOnClickListener(this);
        fabSave.setOnClickListener(this);
        //swipe to refresh
        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        // A pull during a sync does nothing, and the running sync clears the spinner when it ends.
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isSyncing) {
                    syncWithServer();
                    fab.setColorNormalResId(R.color.accent_light);
                    fabSave.setColorNormalResId(R.color.primary_light);
                }
            }
        });
    }

    /**
     * Label text goes to the host activity rather than to a view in this fragment.
     */
    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    /**
     * Applies the selection cap on a worker thread, then binds a new adapter on the UI thread. Any
     * exception is dropped, so the list keeps its previous adapter.
     */
    private void populate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread and changes the selected flag on the shared list
                    // objects in place.
                    updateSelectedStateInRelationToMaxSelectable();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the adapter that initialise created. The list view shows
                            // only this one.
                            graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);
                            listView.setAdapter(graphObjectAdapter);
                            updateUIStates();
                        }
                    });
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Clears the selection on every entry after the first N selected ones, where N is the stored
     * maximum. For example, with a maximum of 2 and flags T, T, T, F, the counter reaches 2 after
     * the second entry, so the third entry is cleared.
     */
    private void updateSelectedStateInRelationToMaxSelectable() {
        int selectedCounter = 0;
        for (int i = 0; i < graphObjectList.size(); i++) {
            // The check runs before counting, so once the counter reaches the maximum every later
            // entry is cleared, whether it was selected or not.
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
     * Marks the sync as started and shows the spinner before the async load, so the UI already
     * looks busy when the user acts.
     */
    private void syncWithServer() {
        isSyncing = true;
        tvEmptyList.setVisibility(View.GONE);
        layout.setRefreshing(true);
        updateFabState();
        // Only the stored text is read here. Graph requests start after it has parsed.
        getGroupsManually();
    }

    private void getGroupsManually() {
        new AsyncTask() {
            // read here off the UI thread; onPostExecute puts it into graphObjectList, which backs
            // the shown adapter
            private List<GraphObject> groups;

            @Override
            protected Object doInBackground(Object[] params) {
                // Settings holds the last imported JSON text. With no text saved, the sync ends
                // and the import dialog opens.
                String response = Settings.getGroups(getActivity());
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // getJSONArray throws when "data" is missing, and the outer catch turns
                        // that into failure.
                        JSONArray array = json.getJSONArray("data");
                        // The old list is replaced only when the stored array has entries; an empty
                        // array leaves it as it was and reports failure.
                        if (array.length() > 0) {
                            groups = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    JSONObject obj = array.getJSONObject(i);
                                    String id = obj.optString("id");
                                    // Name and image are placeholders; the name is filled in
                                    // afterwards by the Graph request for each id.
                                    String name = "Group";
                                    String privacy = obj.optString("privacy");
                                    String description = obj.optString("description");
                                    String imageUrl = "";
                                    groups.add(new GraphObject(
                                            id, name.trim(), imageUrl, false, 0, privacy, description));
                                    // The flag is overwritten by each entry, so the last entry
                                    // decides. For example, entries [good, bad] keep one group but
                                    // leave isSuccess false.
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
                // groups is null when nothing parsed, and the current list is then kept as it was.
                if (groups != null) {
                    graphObjectList.clear();
                    graphObjectList.addAll(groups);
                    graphObjectAdapter.notifyDataSetChanged();
                }
                // Both a non-empty list and a successful last parse are needed before details are
                // fetched. Otherwise the user is asked for an import source.
                if (graphObjectList.size() > 0 && isSuccess) {
                    try {
                        populate();
                        // Requests from index 0 with end equal to the size, so the chain stops at
                        // the index one past the last group.
                        getGroupNames(0, graphObjectList.size());
                    } catch (Exception e) {
                        Notification.toast(getActivity(), "sync failed");
                    }
                } else {
                    // The sync ends here, because no Graph requests will run to clear the state.
                    showSelectSourceOfImportDialog();
                    tvEmptyList.setVisibility(View.VISIBLE);
                    layout.setRefreshing(false);
                    isSyncing = false;
                }
                updateFabState();
            }
        }.execute();
    }

    /**
     * Fetches details for the group at start, then from the callback calls itself for start + 1
     * until start reaches end, so only one request is in flight at a time. For example, with 3
     * groups it is called with 0, 1, 2 and 3, and the call with 3 fails the size check and ends
     * the sync.
     */
    private void getGroupNames(final int start, final int end) {
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Notification.log("Import results:", response.toString());
                // A failed request leaves that group's fields unchanged, but the chain still moves
                // on to the next one.
                if (response.getError() == null) {
                    JSONObject object = response.getJSONObject();
                    if (object != null) {
                        //name
                        String name = object.optString("name");
                        // optString gives an empty string for a missing key, so a field absent
                        // from the response is set to empty text.
                        if (name != null) {
                            // Both the list entry and the adapter's item at the same index are
                            // updated, and the adapter is notified after each field.
                            graphObjectList.get(start).setName(name);
                            graphObjectAdapter.getItem(start).setName(name);
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                        //privacy
                        String privacy = object.optString("privacy");
                        if (privacy != null) {
                            graphObjectList.get(start).setPrivacy(privacy);
                            graphObjectAdapter.getItem(start).setPrivacy(privacy);
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                        //description
                        String description = object.optString("description");
                        if (name != null) {
                            graphObjectList.get(start).setDescription(description);
                            graphObjectAdapter.getItem(start).setDescription(description);
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // An exception while starting the next request ends the sync without the save
                // prompt. Finishing the last request ends it with the prompt.
                if (start < end) {
                    try {
                        getGroupNames(start + 1, end);
                    } catch (Exception e) {
                        isSyncing = false;
                        layout.setRefreshing(false);
                        updateFabState();
                    }
                } else {
                    layout.setRefreshing(false);
                    isSyncing = false;
                    updateFabState();
                    showUpdateDatabaseDialog();
                }
            }
        };
        // Also covers an end equal to the list size, and a list that shrank while requests ran.
        if (start < graphObjectList.size()) {
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    graphObjectList.get(start).getId(),
                    Group.getParameters(), HttpMethod.GET, callback);
            request.executeAsync();
        } else {
            layout.setRefreshing(false);
            isSyncing = false;
            updateFabState();
            showUpdateDatabaseDialog();
        }
    }

    /**
     * Returns at once if the fragment is detached. Otherwise it stops the spinner and asks whether
     * to save the list. Only YES writes to the database.
     */
    private void showUpdateDatabaseDialog() {
        try {
            if (getActivity() == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        layout.setRefreshing(false);
        updateFabState();
        // Dismissing or choosing NO leaves the database untouched.
        new MaterialDialog.Builder(getActivity())
                .content("Save as default?")
                .negativeText("NO")
                .positiveText("YES")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        updateDatabase();
                    }
                })
                .show();
    }

    /**
     * Merges the adapter's groups with the stored ones and writes them, showing one progress step
     * per group.
     */
    private void updateDatabase() {
        // a search narrows graphObjectList to the rows shown: the whole list is saved
        final List<GraphObject> graphObjects = graphObjectAdapter.getAllGraphObjects();
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .content("Updating...")
                .cancelable(false)
                .autoDismiss(false)
                .progress(false, graphObjects.size(), true)
                .build();
        // The dialog is neither cancelable nor auto-dismissed, so it stays up until onPostExecute
        // dismisses it.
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
                // keep the stored category and selection of groups already in the database
                for (int i = 0; i < graphObjects.size(); i++) {
                    for (int j = 0; j < currentGroups.size(); j++) {
                        // Ids match regardless of case, and the first stored match wins because of
                        // the break. The lookup compares every pair, taking groups × stored rows
                        // steps.
                        if (graphObjects.get(i).getId().equalsIgnoreCase(currentGroups.get(j).getId())) {
                            graphObjects.get(i).setCategoryId(currentGroups.get(j).getCategoryId());
                            graphObjects.get(i).setIsSelected(currentGroups.get(j).isSelected());
                            break;
                        }
                    }
                    // Progress counts from 1, so the last step equals the bar's maximum.
                    publishProgress(i + 1);
                }
                // Writes the merged list after every group has been checked.
                Accessor.Groups.addAll(getActivity(), graphObjects);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                Notification.toast(getActivity(), "sync successful");
                layout.setRefreshing(false);
                fab.setColorNormalResId(R.color.accent);
                fabSave.setColorNormalResId(R.color.primary);
                // Clears the sync state, because a save can follow a sync chain.
                isSyncing = false;
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        new MaterialDialog.Builder(getActivity())
                .title(graphObjectList.get(position).getName().toUpperCase(Locale.getDefault()))
                .content(graphObjectList.get(position).getDescription())
                .positiveText("REFRESH")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        try {
                            // Start and end are equal, so only this group is requested and the
                            // callback ends in the final branch, which clears the sync state and
                            // shows the save prompt; so it is refused while a sync runs.
                            if (!isSyncing) {
                                getGroupNames(position, position);
                            } else {
                                Notification.toast(getActivity(), "Wait...");
                            }
                        } catch (Exception e) {
                        }
                    }
                })
                .negativeText("COPY LINK")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        Utils.copyToClipboard(
                                getActivity(), "Facebook Link", graphObjectList.get(position).getFacebookLink());
                    }
                })
                .neutralText("GO TO")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // An id must exist and be longer than 5 characters before the page opens.
                        // For example, a 5-character id only shows a toast.
                        if (graphObjectList.get(position).getId() != null && graphObjectList.get(position).getId().length() > 5) {
                            startWebActivity(getActivity(), graphObjectList.get(position).getFacebookLink(), graphObjectList.get(position).getName());
                        } else {
                            Notification.toast(getActivity(), "Link unavailable");
                        }
                    }
                })
                .show();
    }

    /**
     * Passes the link and title to WebActivity as extras under these keys.
     */
    private void startWebActivity(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * Sets the button tints, the group-count label and the empty-list text from the current
     * adapter count. Any failure is dropped.
     */
    private void updateUIStates() {
        try {
            updateFabState();
            //status bar text
            if (graphObjectAdapter != null) {
                // Counts the adapter's rows, so the label follows what the adapter reports.
                setLabel(graphObjectAdapter.getCount() + " Groups");
            } else {
                setLabel("0/0 Groups");
            }
            //empty list view
            if (graphObjectAdapter != null) {
                if (graphObjectAdapter.getCount() == 0) {
                    tvEmptyList.setVisibility(View.VISIBLE);
                } else {
                    tvEmptyList.setVisibility(View.GONE);
                }
            } else {
                tvEmptyList.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Dispatches by view id to the two floating buttons. Other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_save:
                respondToFabSaveClick();
                break;
            case R.id.fab:
                respondToFabClick();
                break;
        }
    }

    /**
     * Offers to save the current list, but only when no sync is running.
     */
    private void respondToFabSaveClick() {
        if (!isSyncing) {
            showUpdateDatabaseDialog();
        } else {
            Notification.toast(getActivity(), "Wait...");
        }
    }

    /**
     * Starts a new import, but only when no sync is running.
     */
    private void respondToFabClick() {
        if (!isSyncing) {
            showSelectSourceOfImportDialog();
        } else {
            Notification.toast(getActivity(), "Wait...");
        }
    }

    /**
     * Selecting an entry dismisses the list and opens the matching import path.
     */
    public void showSelectSourceOfImportDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Import from")
                .items("Text file", "Clipboard")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                // The host activity handles choosing a file. processFile receives
                                // the result.
                                showSelectFileDialog();
                                break;
                            case 1:
                                // Opens the text dialog with no prefilled text.
                                showImportGroupsDialog(null);
                                break;
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Hands the file choice to the host through OnFileRequestListener.
     */
    private void showSelectFileDialog() {
        onFileRequestListener.onRequest();
    }

    /**
     * Needs a current Facebook profile. Otherwise it shows a toast and opens nothing.
     */
    private void showImportGroupsDialog(String defaultText) {
        try {
            if (Profile.getCurrentProfile() == null) {
                Notification.toast(getActivity(), "Login with Facebook");
                return;
            }
        } catch (Exception e) {
            Notification.toast(getActivity(), "Login with Facebook");
            return;
        }
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("Import Groups")
                .customView(R.layout.groups, true)
                .autoDismiss(false)
                .positiveText(Settings.getGroups(getActivity()) != null ? "UPDATE" : "OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            // Checked again on confirm, because the login may have changed while
                            // the dialog was open.
                            if (Profile.getCurrentProfile() == null) {
                                Notification.toast(getActivity(), "Login with Facebook");
                                return;
                            }
                        } catch (Exception e) {
                            Notification.toast(getActivity(), "Login with Facebook");
                            return;
                        }
                        EditText et = (EditText) dialog.getCustomView().findViewById(R.id.et_groups);
                        // The dialog stays open on empty or invalid text, since auto-dismiss is
                        // off, and closes only on success or cancel.
                        if (et.getText().toString() != null && et.getText().toString().length() > 0) {
                            String input = et.getText().toString();
                            //first check
                            input = input.trim().replaceAll("\\s+", "");
                            try {
                                JSONObject json = new JSONObject(input);
                                JSONArray array = json.optJSONArray("data");
                                if (array != null) {
                                    // The compacted text is stored as-is, and syncWithServer then
                                    // reparses it from Settings.
                                    Settings.setGroups(getActivity(), input);
                                    Notification.toast(getActivity(), "Groups added successfully");
                                    dialog.dismiss();
                                    syncWithServer();
                                } else {
                                    Notification.toast(getActivity(), "Ensure text contains Facebook groups ids");
                                }
                            } catch (Exception e) {
                                //second check
                                try {
                                    // The second attempt drops the last two characters and appends
                                    // a brace. For example, {"data":[{"id":"1"}],} becomes
                                    // {"data":[{"id":"1"}]}.
                                    input = input.substring(0, input.length() - 2) + "}";
                                    JSONObject json = new JSONObject(input);
                                    JSONArray array = json.optJSONArray("data");
                                    if (array != null) {
                                        Settings.setGroups(getActivity(), input);
                                        Notification.toast(getActivity(), "Groups added successfully");
                                        dialog.dismiss();
                                        syncWithServer();
                                    } else {
                                        Notification.toast(getActivity(), "Ensure text contains fb group ids");
                                    }
                                } catch (Exception e2) {
                                    // Reached when the trimmed text still fails to parse or is
                                    // shorter than two characters.
                                    Notification.toast(getActivity(), "Check text format");
                                }
                            }
                        } else {
                            Notification.toast(getActivity(), "No text");
                        }
                    }
                })
                .negativeText("CANCEL")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .neutralText("COPY")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Copies the stored JSON text, if any, to the clipboard.
                        if (Settings.getGroups(getActivity()) != null) {
                            Utils.copyToClipboard(getActivity(), "Facebook Groups", Settings.getGroups(getActivity()));
                        } else {
                            Notification.toast(getActivity(), "No groups found");
                        }
                    }
                })
                .show();
        // The prefill is applied after show because the custom view is reached through the built
        // dialog.
        EditText et = (EditText) dialog.getCustomView().findViewById(R.id.et_groups);
        if (defaultText != null) {
            et.setText(defaultText);
        }
    }

    /**
     * Filters the adapter with the query unless a sync is running. Filter failures are printed.
     */
    public void search(String query) {
        if (!isSyncing) {
            try {
                graphObjectAdapter.getFilter().filter(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Notification.toast(getActivity(), "Wait...");
        }
    }

    /**
     * Text read from the file opens the import dialog prefilled, so it is checked and saved by the
     * same path as typed text. Unreadable files get a toast instead.
     */
    public void processFile(File file) {
        String content = Utils.readFile(file);
        if (content != null) {
            showImportGroupsDialog(content);
        } else {
            Notification.toast(getActivity(), "File may be corrupted or empty");
        }
    }
}
