/*
 * Shows a list of log entries fetched for the posts handed in through setPosts and lets the user
 * pick some of them to return to the host activity. The category and subcategory chosen in two
 * chained dialogs select which fetch runs. Each fetch runs on a worker thread, then swaps in a new
 * LogAdapter on the UI thread. Taps toggle selection up to Settings.getMaxSelections, long presses
 * open an info dialog, and the fab opens a preview of the selection. Confirming that preview packs
 * the selection, the posts, the alarm position and an account description into the activity result
 * and finishes the host.
 */
package com.welrilix.blu_user.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.R;
import com.welrilix.blu.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.adapter.LogAdapter;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.subscription.Subscription;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as the item-click and long-click listener of the list view and as the click
 * listener of the fab, so onClick and onItemClick must tell their sources apart.
 */
public class BumpFragment extends Fragment
        implements
        AdapterView.OnItemClickListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Receives the label text from setLabel and the search-bar state from toggleSearchBar.
     */
    private OnFragmentListener onFragmentListener;
    private FloatingActionButton fab;
    private MaterialEditText etSearch;
    private LogAdapter logAdapter;
    /**
     * Result of the last fetch, replaced by each worker thread; the long-press dialogs index into
     * it, unlike taps, which index the adapter.
     */
    private List<Log> logList = new ArrayList<>();
    private OnFabClickListener onFabClickListener;
    private View view;
    /**
     * Value the next select-all pass writes to eligible rows; flipped after every pass, so taps
     * alternate between selecting and clearing.
     */
    private boolean select = true;
    private static final String SELECT_ALL = "select all";
    private TextView tvEmptyList;
    /**
     * Defaults 0 and 1 make the first fetch a posts fetch with subcategory 1; both values
     * preselect the dialogs and are reused by every refresh.
     */
    private int categoryGlobal = 0;
    private int subCategoryGlobal = 1;
    private PullRefreshLayout layout;
    /**
     * Null until setPosts is called; it feeds every fetch, the post lookup in the info dialog and
     * the returned result.
     */
    private List<Post> posts = null;
    /**
     * Written by the info dialog's worker thread and read back on the UI thread once the search
     * ends.
     */
    private Post post = null;
    /**
     * Created only after the preview dialog is shown; its OK button reads the selection from here.
     */
    private GraphObjectAdapter selectedGraphObjectsAdapter;
    private CallbackManager callbackManager;
    public static final String TAG = "bump fragment tag";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    /**
     * Set by the host through setAlarmPosition and passed back unchanged under "alarm_position".
     */
    private int alarmPosition = 0;
    protected ListView listView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // Created once per instance; because the fragment is retained, the same manager keeps
        // receiving forwarded results after the activity is recreated.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the host of a retained fragment changes on recreation. It must implement both
        // OnFabClickListener and OnFragmentListener, or these casts throw ClassCastException.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();
        // Inflated with attachToRoot false, because the fragment manager adds the returned view
        // itself.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // Without this flag onOptionsItemSelected is never called for this fragment.
        setHasOptionsMenu(true);
        // Must run before populate, which needs layout, tvEmptyList and listView.
        initialise();
        animateFab();
        // With no posts yet, no fetch starts; the list stays empty until posts are set and a
        // refresh or category choice runs.
        if(posts != null)
            populate();
        return view;
    }

    /**
     * Plays a 1500 ms bounce-in on the fab; called on view creation and on every resume, and any
     * animation failure is only printed.
     */
    public void animateFab(){
        try {
            YoYo.with(Techniques.BounceIn).
                    duration(1500).
                    playOn(fab);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Select-all returns false, so that event is not reported as consumed; the other known items
     * return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case R.id.action_search:
                toggleSearchBar();
                break;
            case R.id.action_sort:
                sort();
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
        }
        return result;
    }

    private void toggleSelectAll(){
        // The pass works on the adapter shown now: none before the first fetch, and one that a
        // refresh replaces meanwhile keeps this pass to itself.
        final LogAdapter logAdapter = this.logAdapter;
        if(logAdapter == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A selecting pass stops as soon as the selection reaches the maximum, while a
                // clearing pass (select false) visits every row. Example: with a maximum of 5 and
                // 20 eligible rows, the sixth loop check sees 5 selected and ends the pass.
                for (int i = 0; i < logAdapter.getCount() && !(logAdapter.getSelection().size() >= Settings.getMaxSelections(getActivity()) && select == true); i++) {
                    // Rows without a Facebook post id, or whose type is not 0, are always cleared,
                    // so select-all never selects them.
                    if(logAdapter.getItem(i).getFacebookPostId() == null || logAdapter.getItem(i).getType() != 0) {
                        logAdapter.getItem(i).setIsSelected(false);
                    }
                    else {
                        logAdapter.getItem(i).setIsSelected(select);
                    }
                    // Adapters may only be notified on the UI thread, so each changed row posts
                    // its own refresh there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // Flipped after the pass, so the next select-all tap does the opposite.
                select = !(select);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!select) {
                            Notification.toast(getActivity(), "max!");
                        }
                        // Recolours the fab and rewrites the count label for the new selection
                        // size.
                        updateUIStates();
                    }
                });
            }
        }).start();
    }

    private void showCategoriesDialog(){
        // Preselects the last chosen category; choosing one fetches nothing yet and only opens the
        // subcategory dialog.
        new MaterialDialog.Builder(getActivity())
                .items(Category.getLogsCategories())
                .itemsCallbackSingleChoice(categoryGlobal, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(final MaterialDialog dialog, View view, final int category, CharSequence text) {
                        showSubCategoriesDialog(category);
                        return true; // allow selection
                    }
                })
                .show();
    }

    private void showSubCategoriesDialog(final int category){
        // Preselects the last subcategory; picking one starts the fetch for the pair.
        new MaterialDialog.Builder(getActivity())
                .items(Category.getLogsSubCategories())
                .itemsCallbackSingleChoice(subCategoryGlobal, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(final MaterialDialog dialog, View view, final int subCategory, CharSequence text) {
                        fetchLogs(category, subCategory);
                        return true; // allow selection
                    }
                })
                .show();
    }

    private void fetchLogs(int category, int subCategory){
        //a switch based on the selection here

        switch (category){
            case 0:
                populateWithPosts(subCategory);
                break;
            case 1:
                populateWithComments(subCategory);
                break;
            case 2:
                populateAll(subCategory);
                break;
        }
        // Stored after the fetch starts; refreshes and updateUIStates then use this pair.
        categoryGlobal = category;
        subCategoryGlobal = subCategory;
    }

    private void populateWithComments(final int subCategory){
        // The three populate methods differ only in the Accessor call. Each shows the spinner,
        // fetches off the UI thread, and then, on the UI thread, attaches a new adapter, stops the
        // spinner and updates the label.
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        // Taken before the worker starts: once the user has left the screen, getActivity() is null.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Replaces logList from the worker thread; the adapter shown until the UI step
                // below still holds the previous list.
                logList = Accessor.Logs.fetchCommentsByPosts(activity, posts, subCategory);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh adapter per fetch; list views may only be changed on the UI
                        // thread, hence the hop back.
                        logAdapter = new LogAdapter(activity, logList);
                        listView.setAdapter(logAdapter);
                        layout.setRefreshing(false);
                        updateUIStates();
                    }
                });
            }
        }).start();

    }

    private void populateWithPosts(final int subCategory){
        // Same flow as populateWithComments, but for category 0 (posts).
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                logList = Accessor.Logs.fetchPostsByPosts(activity, posts, subCategory);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logAdapter = new LogAdapter(activity, logList);
                        listView.setAdapter(logAdapter);
                        layout.setRefreshing(false);
                        updateUIStates();
                    }
                });
            }
        }).start();

    }

    private void populateAll(final int subCategory){
        // Same flow as populateWithComments, but for category 2 (posts and comments together).
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                logList = Accessor.Logs.fetchAllByPosts(activity, posts, subCategory);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logAdapter = new LogAdapter(activity, logList);
                        listView.setAdapter(logAdapter);
                        layout.setRefreshing(false);
                        updateUIStates();
                    }
                });
            }
        }).start();

    }

    /**
     * Hiding the bar clears its text, which through the TextWatcher filters the adapter with an
     * empty string; the host is told either way.
     */
    public void toggleSearchBar() {
        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
        if(llSearch.getVisibility() == View.VISIBLE){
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

    private void sort() {
        try{
            // Sorts the shown adapter with Log.LogComparator; before the first fetch logAdapter is
            // null and the resulting exception is swallowed.
            logAdapter.sort(new Log.LogComparator());
        }catch (Exception ignored){}
    }

    /**
     * Looks up every view this fragment uses and wires the listeners; it must run before any fetch
     * or UI update.
     */
    private void initialise() {
        listView = (ListView)view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        fab = (FloatingActionButton)view.findViewById(R.id.fab);
        // Starts with the delete icon; the first updateUIStates switches it to the done icon.
        fab.setImageResource(R.mipmap.ic_action_delete);
        fab.attachToListView(listView);
        fab.setOnClickListener(this);
        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);
        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    // Filters on each keystroke; before the first fetch there is no adapter, and
                    // the exception is swallowed.
                    logAdapter.getFilter().filter(charSequence);
                }catch (Exception ignored){}
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Placeholder label until the first updateUIStates writes the count format.
        setLabel("0 posts");
        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                tvEmptyList.setVisibility(View.GONE);
                // Pull-to-refresh reruns the last chosen category and subcategory.
                populate();
            }
        });
    }

    private void setLabel(String s){
        onFragmentListener.onDataChange(s);
    }

    /**
     * Refetches with the stored pair; used by the first load, pull-to-refresh and deletion.
     */
    private void populate(){
        fetchLogs(categoryGlobal, subCategoryGlobal);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions here are adapter positions, which follow the search filter. Only rows with a
        // Facebook post id that are not deleted toggle. The other cases pick their message by
        // categoryGlobal: in the posts category (0) a row is called deleted or failed; in
        // categories 1 and 2 every unselectable row gets the comments message.
        if(logAdapter.getItem(position).getFacebookPostId() != null && !logAdapter.getItem(position).isDeleted()) {
            updateSelection(adapterView, view, position);
        }
        else if (logAdapter.getItem(position).isDeleted() && categoryGlobal == 0){
            Notification.toast(getActivity(), "Deleted posts cannot be selected");
        }
        else if (categoryGlobal == 0){
            Notification.toast(getActivity(), "Failed posts cannot be selected");
        }
        else{
            Notification.toast(getActivity(), "Comments cannot be selected");
        }
    }

    private void updateSelection(AdapterView<?> adapterView, View view, int position) {
        // Selection state is kept on the adapter item, which is the matching logList entry itself.
        if(((GraphObject)adapterView.getAdapter().getItem(position)).isSelected()) {
            ((GraphObject)adapterView.getAdapter().getItem(position)).setIsSelected(false);
        }
        else {

            // Clearing is always allowed, but selecting is refused at the maximum. Example: with a
            // maximum of 3 and 3 selected, a fourth tap only shows "max!".
            if (logAdapter.getSelection().size() < Settings.getMaxSelections(getActivity())){
                ((GraphObject)adapterView.getAdapter().getItem(position)).setIsSelected(true);
            }
            else{
                Notification.toast(getActivity(), "max!");

            }
        }
        // Required to re-layout changes
        adapterView.getAdapter().getView(position, view, null);
        updateUIStates();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The dialogs index logList, which a search does not narrow, so the pressed row's log is
        // looked up there.
        showLogInfoDialog(logList.indexOf(logAdapter.getItem(position)));
        return true;
    }

    /**
     * Does nothing while posts is null. Otherwise it looks up, on a worker thread, the post whose
     * id matches the log's post id, then shows the dialog on the UI thread. DELETE, COPY and MORE
     * map to the positive, negative and neutral buttons.
     */
    private void showLogInfoDialog(final int position) {
        if(posts != null) {
            // Reset first, so a search that finds nothing shows "No records" instead of an earlier
            // post.
            post = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for ( int i = 0; i < posts.size(); i++){
                        if(posts.get(i).getId() == logList.get(position).getPostId()){
                            post = posts.get(i);
                            break;
                        }
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(post == null){
                                Notification.toast(getActivity(), "No records");
                            }
                            else {
                                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                        .title("Log info")
                                        .customView(R.layout.custom_log_info, true)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(final MaterialDialog dialog) {
                                                super.onPositive(dialog);
                                                showDeleteDialog(position);
                                            }

                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                super.onNegative(dialog);
                                                copyToClipboard(position);
                                            }

                                            @Override
                                            public void onNeutral(MaterialDialog dialog) {
                                                super.onNeutral(dialog);
                                                showMoreDialog(position);
                                            }

                                        })
                                        .positiveText("DELETE")
                                        .negativeText("COPY")
                                        .neutralText("MORE")
                                        .show();
                                View customView = dialog.getCustomView();

                                // Prefers the trimmed post text, then the trimmed link, then the
                                // picture. If trimming throws, for example because the text is
                                // null, the catch takes the first non-null value untrimmed: with
                                // null text and a link present, the link is shown.
                                String message;
                                try {
                                    if (post != null && post.getPost().trim().length() > 0) {
                                        message = post.getPost().trim();
                                    } else if (post.getPostLink() != null && post.getPostLink().trim().length() > 0) {
                                        message = post.getPostLink().trim();
                                    } else {
                                        message = post.getPostPicture().trim();
                                    }
                                } catch (Exception e) {
                                    if (post.getPost() != null) {
                                        message = post.getPost();
                                    } else if (post.getPostLink() != null) {
                                        message = post.getPostLink();
                                    } else {
                                        message = post.getPostPicture();
                                    }
                                }
                                // The post title goes on the first line, above the chosen text.
                                message = post.getTitle() + "\n" + message;
                                MaterialEditText etPost = (MaterialEditText) customView.findViewById(R.id.et_post);
                                etPost.setText(message);
                                // All four fields are filled and then disabled, so the dialog is
                                // read-only.
                                etPost.setEnabled(false);

                                MaterialEditText etFacebookPostId = (MaterialEditText) customView.findViewById(R.id.et_facebook_post_id);
                                etFacebookPostId.setText(logList.get(position).getFacebookPostId());
                                etFacebookPostId.setEnabled(false);

                                MaterialEditText etGraphObjectName = (MaterialEditText) customView.findViewById(R.id.et_graph_object_name);
                                etGraphObjectName.setText(logList.get(position).getGraphObjectName());
                                etGraphObjectName.setEnabled(false);

                                MaterialEditText etError = (MaterialEditText) customView.findViewById(R.id.et_error);
                                etError.setText(logList.get(position).getError());
                                etError.setEnabled(false);
                            }
                        }
                    });

                }
            }).start();
        }
    }

    private void showMoreDialog(final int position) {
        // Item 0 opens the log's link and item 1 copies it; the dialog dismisses itself after
        // either choice.
        new MaterialDialog.Builder(getActivity())
                .items("View", "Copy link")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        switch (i){
                            case 0:
                                viewLink(position); break;
                            case 1:
                                copyLinkToClipboard(position); break;
                        }
                        materialDialog.dismiss();
                    }

                }).show();
    }

    private void copyLinkToClipboard(int position) {
        // A link counts as available only when the Facebook post id is non-null and longer than 5
        // characters; the same check guards viewLink.
        if(logList.get(position).getFacebookPostId() != null && logList.get(position).getFacebookPostId().length() > 5) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Exported Facebook Groups", logList.get(position).getLink());
            clipboard.setPrimaryClip(clip);
            Notification.toast(getActivity(), "copied to clipboard");
        }
        else{
            Notification.toast(getActivity(), "link unavailable!");
        }
    }

    private void viewLink(int position){
        if(logList.get(position).getFacebookPostId() != null && logList.get(position).getFacebookPostId().length() > 5){
            // The graph object name is passed as the page title.
            startWebActivity(getActivity(), logList.get(position).getLink(), logList.get(position).getGraphObjectName());
        }
        else{
            Notification.toast(getActivity(), "link unavailable!");
        }
    }

    /**
     * Passes the URL and title to WebActivity under exactly these two extra keys.
     */
    private void startWebActivity(Context context, String url, String title){
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", url);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    private void copyToClipboard(int position) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the log's shareable text without the post-id check used for links.
        ClipData clip = ClipData.newPlainText("Exported Facebook Groups", logList.get(position).getSharable());
        clipboard.setPrimaryClip(clip);
        Notification.toast(getActivity(), "copied to clipboard");
    }

    private boolean isInSelectionMode() {
        // Selection mode means at least one row is selected; never before a fetch created logAdapter.
        return (logAdapter != null && logAdapter.getSelection().size() > 0);
    }

    /**
     * Any exception here is swallowed, for example when getActivity() is null after detach.
     */
    private void updateUIStates() {
        try {
            fab.setImageResource(R.mipmap.ic_action_done);
            int colorPrimary;

            if (isInSelectionMode()) {
                colorPrimary = getActivity().getResources().getColor(R.color.accent);
            } else {
                colorPrimary = getActivity().getResources().getColor(R.color.accent_light);
            }
            fab.setColorNormal(colorPrimary);
            if(logAdapter != null)
                setLabel(logAdapter.getSelection().size() + "/" + logAdapter.getCount() + " " + Category.getLogsCategoryAsString(categoryGlobal, subCategoryGlobal));
            else
                setLabel("0/0 " + Category.getLogsCategoryAsString(categoryGlobal, subCategoryGlobal));
            // The empty message shows only when a fetch produced an adapter with no rows; before
            // any fetch it stays hidden.
            if(logAdapter != null && logAdapter.getCount() == 0)
                tvEmptyList.setVisibility(View.VISIBLE);
            else
                tvEmptyList.setVisibility(View.GONE);
        }catch (Exception ignored){}
    }

    @Override
    public void onClick(View view) {
        // Only the fab reaches respondToFabClick; other views that share this listener are
        // ignored.
        switch (view.getId()) {
            case R.id.fab:
                respondToFabClick();
                break;
        }
    }

    /**
     * Responds to the click of the fab
     */
    private void respondToFabClick() {
        // Works only with at least one selected row. It notifies the host, shows a preview of the
        // selection where taps toggle items, and on OK returns whatever is still selected in the
        // preview.
        if (isInSelectionMode()) {
            onFabClickListener.onFabClick();
            final MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                    .title("Selection")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (selectedGraphObjectsAdapter.getSelection() != null && selectedGraphObjectsAdapter.getSelection().size() > 0) {
                               startCommentActivity(selectedGraphObjectsAdapter.getSelection());
                            }
                            else{
                                Notification.toast(getActivity(), "Select at least one post");
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
            // Built after show() returns, which still precedes any OK press, so the callback above
            // finds it set.
            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(), logAdapter.getSelection());
            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(((GraphObject)parent.getAdapter().getItem(position)).isSelected())
                        ((GraphObject)parent.getAdapter().getItem(position)).setIsSelected(false);
                    else
                        ((GraphObject)parent.getAdapter().getItem(position)).setIsSelected(true);
                    // Re-renders the tapped row so its new selection state shows.
                    parent.getAdapter().getView(position, view, null);
                }
            });
        }
        else {
            Notification.toast(getActivity(), "Select at least one post");
        }
    }

    private void startCommentActivity(List<GraphObject> selectedPosts)
    {
        // Defaults describe a guest: named "User", not logged in, not subscribed, with no picture.
        String name = "User";
        boolean loggedIn = false;
        boolean subscribed = false;
        boolean installed = true;
        String imageUrl = null;
        // Falls back to "None" and id "0" when no default Facebook app exists.
        String appName = FacebookApp.getDefaultFacebookApp(getActivity()) == null ? "None" : FacebookApp.getDefaultFacebookApp(getActivity()).getName();
        String appId = FacebookApp.getDefaultFacebookApp(getActivity()) == null ? "0" : FacebookApp.getDefaultFacebookApp(getActivity()).getId();
        try {
            // Only a current Facebook profile marks the account as logged in; subscribed means a
            // subscription type of 1, and the profile picture is requested at 96 by 96.
            FacebookSdk.sdkInitialize(getActivity());
            if (Profile.getCurrentProfile() != null) {
                name = Profile.getCurrentProfile().getName();
                loggedIn = true;
                subscribed = Subscription.getSubscription(getActivity()).getType() == 1 ? true : false;
                imageUrl = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        Account account = new Account(Constant.Account.ACCOUNT_ID, name, loggedIn, imageUrl, appName, appId, subscribed, installed);
        Intent intent = new Intent();
        intent.putExtra("graph_objects", GraphObject.getListAsString(selectedPosts));
        intent.putExtra("posts", Post.getListAsString(posts));
        intent.putExtra("alarm_position", alarmPosition);
        intent.putExtra("account", Account.getAsString(account));
        // Hands everything back with the SELECTED_POSTS result code and closes the host.
        getActivity().setResult(Constant.BumpActivity.SELECTED_POSTS, intent);
        getActivity().finish();
    }

    private void showDeleteDialog(final int position) {
        // Deletion removes the log from storage and from logList on a worker thread, then
        // refetches, so the list reflects storage again. The toast appears at once, before the
        // deletion finishes.
        new MaterialDialog.Builder(getActivity())
                .content("Delete this log?")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Accessor.Logs.delete(getActivity(), logList.get(position));
                                // position indexes logList, as given by onItemLongClick through
                                // indexOf.
                                logList.remove(position);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        populate();
                                    }
                                });
                            }
                        }).start();
                        Notification.toast(getActivity(), "log deleted!");
                    }})
                .positiveText(R.string.ok)
                .negativeText("CANCEL")
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the fab bounce each time the screen comes back.
        animateFab();
    }

    /**
     * Calling this before the view is created triggers the first fetch automatically; later calls
     * affect only the next fetch.
     */
    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the Facebook callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Entry point for the host to filter the list; it is ignored while no adapter exists.
     */
    public void search(String key){
        try {
            logAdapter.getFilter().filter(key);
        }catch (Exception ignored){}
    }

    /**
     * Stored only so that startCommentActivity can return it with the result.
     */
    public void setAlarmPosition(int position) {
        this.alarmPosition = position;
    }
}
