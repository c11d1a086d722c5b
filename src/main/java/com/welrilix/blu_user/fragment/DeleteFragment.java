/*
 * Lists logs recorded for a supplied list of posts, lets the user narrow them by category, search
 * or sort, and select logs up to a maximum. The selection is then handed back to the host activity
 * as a result. Fetches go from populate through fetchLogs to one of three loaders. Each loader
 * reads the database on a worker thread, then on the UI thread replaces logList and builds a new
 * LogAdapter over it, which every later click, search and selection pass reads. A fetch happens
 * only after setPosts has supplied posts; a long press opens per-log actions, and the floating
 * button previews the selection and finishes the activity with it.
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
 * The fragment is its own click, long-click and button listener; initialise registers it on the
 * list and the floating button.
 */
public class DeleteFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
//<editor-fold desc="Declarations">
    private CallbackManager callbackManager;
    protected ListView listView;
    private PullRefreshLayout layout;
    private FloatingActionButton fab;
    private View view;
    private MaterialEditText etSearch;
    private TextView tvEmptyList;
    /**
     * Replaced as a whole by every fetch. The adapter is built on it, but a search narrows only
     * the adapter, so a row's position from a click is looked up in the adapter.
     */
    private List<Log> logList = new ArrayList<>();
    /**
     * Null until the first fetch finishes, then rebuilt by every fetch; methods that use it either
     * check for null or swallow the resulting exception.
     */
    private LogAdapter logAdapter;
    /**
     * Which way the next select-all pass goes: true selects eligible rows, false clears them; each
     * pass flips it when it ends.
     */
    private boolean select = true;

    private static final String SELECT_ALL = "select all";
    /**
     * Rebuilt on every floating-button press over the current selection; the dialog's OK button
     * reads the final choice from it.
     */
    private GraphObjectAdapter selectedGraphObjectsAdapter;

    private OnFragmentListener onFragmentListener;
    private OnFabClickListener onFabClickListener;

    public static final String TAG = "delete fragment tag";

    /**
     * Category 2 is the "all" branch of fetchLogs; both values are preselected in the category
     * dialogs and replayed by populate on refresh or after a delete.
     */
    private int categoryGlobal = 2;
    private int subCategoryGlobal = 1;
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    /**
     * Supplied by setPosts; while null, onCreateView starts no fetch and a long press shows no
     * dialog.
     */
    private List<Post> posts = null;
    /**
     * Written by the worker in showLogInfoDialog and read afterwards on the UI thread inside that
     * same call.
     */
    private Post post = null;
    private Account account = null;
    /**
     * Not used by this fragment except to be copied unchanged into the result intent.
     */
    private int alarmPosition = 0;
//</editor-fold>

//<editor-fold desc="Override Methods">
    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // The instance survives configuration changes, so posts, logList and the chosen category
        // outlive the views, which onCreateView rebuilds each time.
        setRetainInstance( true );
        // Receives the activity results forwarded from onActivityResult.
        callbackManager = CallbackManager.Factory.create();

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        // the host of a retained fragment changes on recreation. It must implement both
        // interfaces; any other host fails here with a ClassCastException.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();

        view = inflater.inflate( R.layout.fragment_main, container, false );
        // Menu items arrive in onOptionsItemSelected.
        setHasOptionsMenu( true );
        // Must come before populate: the loaders touch layout, tvEmptyList and listView, which
        // initialise looks up.
        initialise();
        animateFab();
        // On a recreated view of the retained instance this refetches with the stored category,
        // since the new ListView has no adapter yet.
        if( posts != null ){
            populate();
        }
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Replays the bounce each time the fragment comes back to the foreground.
        animateFab();
    }

//</editor-fold>

//<editor-fold desc="Class Methods">
    public void setPosts( List<Post> posts ){
        // Must be called before the view is created for the first fetch to start; a later call
        // only affects the next fetch.
        this.posts = posts;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ){
        super.onActivityResult( requestCode, resultCode, data );
        // Forwarded so the Facebook SDK can complete any flow it started.
        callbackManager.onActivityResult( requestCode, resultCode, data );
    }

    public void animateFab(){
        // Any failure from the animation is only printed, so a missing button never stops view
        // creation or resume.
        try {
            YoYo.with( Techniques.BounceIn ).duration( 1500 ).playOn( fab );
        } catch( Exception e ){
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        // The select-all branch returns false, reporting the item as not handled even though the
        // pass has started.
        boolean result = true;
        switch( item.getItemId() ){
            case R.id.action_search:
                toggleSearchBar();
                break;
            case R.id.action_sort:
                sort();
                break;
            case R.id.action_categories:
                showCategoriesDialog();
                break;
            case R.id.action_select_all:
                toggleSelectAll();
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected( item );
        }
        return result;
    }

    private void toggleSelectAll(){
        // The pass works on the adapter shown now: none before the first fetch, and one that a
        // refresh replaces meanwhile keeps this pass to itself.
        final LogAdapter logAdapter = this.logAdapter;
        // No fetch has finished yet, so there is nothing to select.
        if( logAdapter == null ){
            return;
        }
        // The pass runs on a worker thread; adapter refreshes are posted back to the UI thread.
        new Thread( new Runnable() {
            @Override
            public void run(){

                for( int x = 0; x < logAdapter.getCount(); x++ ){
                    // Only a selecting pass stops at the limit, and the check runs before row x is
                    // touched. With a limit of 5, once 5 rows count as selected the loop breaks; a
                    // clearing pass always walks every row.
                    if( logAdapter.getSelection().size() >= Settings.getMaxSelections( getActivity() ) && select ){
                        break;
                    }
                    // only successful posts (type 0) can be selected
                    if( !( logAdapter.getItem( x ).getFacebookPostId() == null ) && logAdapter.getItem( x ).getType() == 0 ){
                        // The adapter item is the logList entry itself; x is a position in the
                        // adapter, which a search narrows.
                        logAdapter.getItem( x ).setIsSelected( select );
                    } else {
                        // Rows without a Facebook id, or of a type other than 0, end deselected
                        // whichever way the pass goes.
                        logAdapter.getItem( x ).setIsSelected( false );
                    }
                    // Each row's change posts its own refresh, because the adapter may only be
                    // redrawn on the UI thread.
                    getActivity().runOnUiThread( new Runnable() {
                        @Override
                        public void run(){
                            logAdapter.notifyDataSetChanged();
                        }
                    } );
                }

                // Flipped only after the loop, so the next menu press reverses this pass.
                select = !select;

                getActivity().runOnUiThread( new Runnable() {
                    @Override
                    public void run(){
                        // After the flip, false means the pass just finished was a selecting one,
                        // so "max!" follows every selecting pass whether or not the limit was
                        // reached.
                        if( !select ){
                            Notification.toast( getActivity(), "max!" );
                        }
                        updateUIStates();
                    }
                } );

            }
        } ).start();

    }

    /**
     * The category choice only opens the sub-category dialog; the fetch starts once a sub-category
     * is picked.
     */
    private void showCategoriesDialog(){
        new MaterialDialog.Builder( getActivity() )
                .items( Category.getLogsCategories() )
                .itemsCallbackSingleChoice( categoryGlobal, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection( MaterialDialog dialog, View view, int which, CharSequence text ){
                        // The chosen index feeds straight into fetchLogs as the category, through
                        // showSubCategoriesDialog.
                        showSubCategoriesDialog( which );
                        return true;
                    }
                } )
                .show();
    }

    private void showSubCategoriesDialog( final int category ){
        new MaterialDialog.Builder( getActivity() )
                .items( Category.getLogsSubCategories() )
                .itemsCallbackSingleChoice( subCategoryGlobal, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection( MaterialDialog dialog, View view, int which, CharSequence text ){
                        fetchLogs( category, which );
                        return true;
                    }
                } )
                .show();
    }

    /**
     * Dispatches to a loader, then stores the pair so populate repeats the same query. A category
     * outside 0 to 2, such as 3, fetches nothing, yet is still stored and replayed on the next
     * refresh.
     */
    private void fetchLogs( int category, int subCategory ){
        // 0 = posts, 1 = comments, 2 = all
        switch( category ){
            case 0:
                populateWithPosts( subCategory );
                break;
            case 1:
                populateWithComments( subCategory );
                break;
            case 2:
                populateAll( subCategory );
                break;
            default:
        }
        categoryGlobal = category;
        subCategoryGlobal = subCategory;
    }

    private void populateWithComments( final int subCategory ){
        // The spinner stays on and the empty label stays hidden until the worker's result is
        // shown.
        layout.setRefreshing( true );
        tvEmptyList.setVisibility( View.GONE );

        // Taken before the worker starts: once the user has left the screen, getActivity() is null.
        final Activity activity = getActivity();
        new Thread( new Runnable() {
            @Override
            public void run(){
                // logList is replaced from the worker; the adapter still shows the old list until
                // the UI-thread step below swaps in a new adapter.
                logList = Accessor.Logs.fetchCommentsByPosts( activity, posts, subCategory );
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run(){
                        // A new adapter starts unfiltered, so any text left in the search bar no
                        // longer narrows the list until it changes.
                        logAdapter = new LogAdapter( activity, logList );

                        listView.setAdapter( logAdapter );
                        layout.setRefreshing( false );

                        // Recomputes the label, button colour and empty-list message for the new
                        // result.
                        updateUIStates();
                    }
                } );
            }
        } ).start();
    }

    /**
     * Same flow as populateWithComments, but the list comes from the posts query.
     */
    private void populateWithPosts( final int subCategory ){
        layout.setRefreshing( true );
        tvEmptyList.setVisibility( View.GONE );

        final Activity activity = getActivity();
        new Thread( new Runnable() {
            @Override
            public void run(){
                logList = Accessor.Logs.fetchPostsByPosts( activity, posts, subCategory );
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run(){
                        logAdapter = new LogAdapter( activity, logList );

                        listView.setAdapter( logAdapter );
                        layout.setRefreshing( false );

                        updateUIStates();
                    }
                } );
            }
        } ).start();
    }

    /**
     * Same flow as populateWithComments, using the query that returns every log for the posts.
     */
    private void populateAll( final int subCategory ){
        layout.setRefreshing( true );
        tvEmptyList.setVisibility( View.GONE );

        final Activity activity = getActivity();
        new Thread( new Runnable() {
            @Override
            public void run(){
                logList = Accessor.Logs.fetchAllByPosts( activity, posts, subCategory );
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run(){
                        logAdapter = new LogAdapter( activity, logList );

                        listView.setAdapter( logAdapter );
                        layout.setRefreshing( false );

                        updateUIStates();
                    }
                } );
            }
        } ).start();
    }

    public void toggleSearchBar(){
        LinearLayout llSearch = (LinearLayout) view.findViewById( R.id.ll_search );
        if( llSearch.getVisibility() == View.VISIBLE ){
            // Clearing the text fires onTextChanged with an empty string, which removes the filter
            // before the bar is hidden.
            etSearch.setText( "" );
            llSearch.setVisibility( View.GONE );
            // The host is told whether searching is on, both when the bar opens and when it
            // closes.
            onFragmentListener.isSearching( false );
        } else {
            llSearch.setVisibility( View.VISIBLE );
            onFragmentListener.isSearching( true );
        }
    }

    /**
     * Sorts the adapter's rows with Log.LogComparator. Before the first fetch logAdapter is null
     * and the exception is swallowed, so the menu item does nothing.
     */
    private void sort(){
        try {
            logAdapter.sort( new Log.LogComparator() );
        } catch( Exception e ){
        }
    }

    private void initialise(){
        listView = (ListView) view.findViewById( R.id.scroll );
        listView.setOnItemClickListener( this );
        listView.setOnItemLongClickListener( this );
        fab = (FloatingActionButton) view.findViewById( R.id.fab );
        // The delete icon shows only until the first updateUIStates, which switches it to the done
        // icon.
        fab.setImageResource( R.mipmap.ic_action_delete );
        // Ties the button to the list's scrolling, as the floating-action-button library provides.
        fab.attachToListView( listView );
        fab.setOnClickListener( this );
        tvEmptyList = (TextView) view.findViewById( R.id.tv_empty_list );
        etSearch = (MaterialEditText) view.findViewById( R.id.et_search );

        etSearch.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ){

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ){
                try {
                    // Each keystroke refilters the adapter with the whole text; with no adapter
                    // yet the exception is swallowed.
                    logAdapter.getFilter().filter( s );
                } catch( Exception e ){
                }
            }

            @Override
            public void afterTextChanged( Editable s ){

            }
        } );

        // Placeholder label until a fetch finishes and updateUIStates replaces it.
        setLabel( "0 posts" );

        layout = (PullRefreshLayout) view.findViewById( R.id.swipeRefreshLayout );
        layout.setRefreshStyle( PullRefreshLayout.STYLE_MATERIAL );
        layout.setOnRefreshListener( new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(){

                tvEmptyList.setVisibility( View.GONE );
                // Pull-to-refresh repeats the last category and sub-category query.
                populate();

            }
        } );
    }

    private void setLabel( String label ){
        // The label is shown by the host through onDataChange; the fragment does not draw it
        // itself.
        onFragmentListener.onDataChange( label );
    }

    private void populate(){
        fetchLogs( categoryGlobal, subCategoryGlobal );
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ){
        // The position indexes the adapter, which may be narrowed by a search. A row is selectable
        // only if it has a Facebook id and is not marked deleted.
        if( !( logAdapter.getItem( position ).getFacebookPostId() == null ) && !logAdapter.getItem( position ).isDeleted() ){
            updateSelection( parent, view, position );
        } else {
            // Deleted is tested first, so a deleted row that also lacks an id gets the deleted
            // message.
            if( logAdapter.getItem( position ).isDeleted() ){
                Notification.toast( getActivity(), "Deleted posts or comments cannot be selected" );
            } else {
                Notification.toast( getActivity(), "Failed posts or comments cannot be selected" );
            }
        }
    }

    private void updateSelection( AdapterView<?> parent, View view, int position ){
        // Deselecting is always allowed; selecting is allowed only while the selection is below
        // Settings.getMaxSelections, for example the 4th pick passes with a limit of 4 but the 5th
        // does not.
        if( ( (GraphObject) parent.getAdapter().getItem( position ) ).isSelected() ){
            ( (GraphObject) parent.getAdapter().getItem( position ) ).setIsSelected( false );
        } else {
            if( logAdapter.getSelection().size() < Settings.getMaxSelections( getActivity() ) ){
                ( (GraphObject) parent.getAdapter().getItem( position ) ).setIsSelected( true );
            } else {
                Notification.toast( getActivity(), "max!" );
            }
        }
        // Rebinds just the tapped row into its own view instead of refreshing the whole list.
        parent.getAdapter().getView( position, view, null );
        updateUIStates();
    }

    @Override
    public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ){
        // The dialogs index logList, which a search does not narrow, so the pressed row's log is
        // looked up there.
        showLogInfoDialog( logList.indexOf( logAdapter.getItem( position ) ) );
        // Returning true consumes the long press so the row is not also clicked.
        return true;
    }

    /**
     * Here position indexes logList, not the adapter.
     */
    private void showLogInfoDialog( final int position ){
        if( posts != null ){
            // Cleared first so a post found for an earlier log cannot show up if this search finds
            // no match.
            post = null;
            new Thread( new Runnable() {
                @Override
                public void run(){
                    // Linear search on the worker; the first post whose id equals the log's post
                    // id wins.
                    for( int x = 0; x < posts.size(); x++ ){
                        if( posts.get( x ).getId() == logList.get( position ).getPostId() ){
                            post = posts.get( x );
                            break;
                        }
                    }
                    getActivity().runOnUiThread( new Runnable() {
                        @Override
                        public void run(){
                            // No post matches this log's post id, so there is nothing to show.
                            if( post == null ){
                                Notification.toast( getActivity(), "No records" );
                            } else {
                                // DELETE, COPY and MORE each hand the same logList position on to
                                // the next step.
                                MaterialDialog dialog = new MaterialDialog.Builder( getActivity() )
                                        .title( "Log info" )
                                        .customView( R.layout.custom_log_info, true )
                                        .callback( new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive( MaterialDialog dialog ){
                                                super.onPositive( dialog );
                                                showDeleteDialog( position );
                                            }

                                            @Override
                                            public void onNegative( MaterialDialog dialog ){
                                                super.onNegative( dialog );
                                                copyToClipboard( position );
                                            }

                                            @Override
                                            public void onNeutral( MaterialDialog dialog ){
                                                super.onNeutral( dialog );
                                                showMoreDialog( position );
                                            }
                                        } )
                                        .positiveText( "DELETE" )
                                        .negativeText( "COPY" )
                                        .neutralText( "MORE" )
                                        .show();

                                View customView = dialog.getCustomView();


                                String message;
                                try {
                                    // Prefers the first non-blank of text, link and picture, each
                                    // trimmed. If any field it reaches is null, trim throws and
                                    // the catch branch picks the first non-null field untrimmed;
                                    // for example, null text with a link present yields the link
                                    // as is.
                                    if( post != null && post.getPost().trim().length() > 0 ){
                                        message = post.getPost().trim();
                                    } else if( post.getPostLink() != null && post.getPostLink().trim().length() > 0 ){
                                        message = post.getPostLink().trim();
                                    } else {
                                        message = post.getPostPicture().trim();
                                    }
                                } catch( Exception e ){
                                    if( post.getPost() != null ){
                                        message = post.getPost();
                                    } else if( post.getPostLink() != null ){
                                        message = post.getPostLink();
                                    } else {
                                        message = post.getPostPicture();
                                    }
                                }

                                // The post title always leads, on its own line.
                                message = post.getTitle() + "\n" + message;
                                MaterialEditText etPost = (MaterialEditText) customView.findViewById( R.id.et_post );
                                etPost.setText( message );
                                // The fields only display values; disabling them stops edits.
                                etPost.setEnabled( false );

                                MaterialEditText etFacebookPostId = (MaterialEditText) customView.findViewById( R.id.et_facebook_post_id );
                                etFacebookPostId.setText( logList.get( position ).getFacebookPostId() );
                                etFacebookPostId.setEnabled( false );

                                MaterialEditText etGraphObjectName = (MaterialEditText) customView.findViewById( R.id.et_graph_object_name );
                                etGraphObjectName.setText( logList.get( position ).getGraphObjectName() );
                                etGraphObjectName.setEnabled( false );

                                MaterialEditText etError = (MaterialEditText) customView.findViewById( R.id.et_error );
                                etError.setText( logList.get( position ).getError() );
                                etError.setEnabled( false );
                            }
                        }
                    } );
                }
            } ).start();
        }
    }

    private void showMoreDialog( final int position ){
        new MaterialDialog.Builder( getActivity() )
                .items( new String[]{
                        "View",
                        "Copy link"
                } )
                .itemsCallback( new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection( MaterialDialog materialDialog, View view, int i, CharSequence charSequence ){
                        // Index 0 is "View" and 1 is "Copy link", matching the item array above.
                        switch( i ){
                            case 0:
                                viewLink( position );
                                break;
                            case 1:
                                copyLinkToClipboard( position );
                                break;
                        }
                        materialDialog.dismiss();
                    }
                } )
                .show();
    }

    private void copyLinkToClipboard( int position ){
        // A link counts as available only when the Facebook id is longer than 5 characters; an id
        // of exactly 5 characters gets "link unavailable!".
        if( logList.get( position ).getFacebookPostId() != null && logList.get( position ).getFacebookPostId().length() > 5 ){
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );
            ClipData clip = ClipData.newPlainText( "Exported Facebook Groups", logList.get( position ).getLink() );
            clipboard.setPrimaryClip( clip );
            Notification.toast( getActivity(), "copied to clipboard" );
        } else {
            Notification.toast( getActivity(), "link unavailable!" );
        }
    }

    private void viewLink( int position ){
        // Same availability rule as copyLinkToClipboard before opening the log's link.
        if( logList.get( position ).getFacebookPostId() != null && logList.get( position ).getFacebookPostId().length() > 5 ){
            startWebActivity( getActivity(), logList.get( position ).getLink(), logList.get( position ).getGraphObjectName() );
        } else {
            Notification.toast( getActivity(), "link unavailable!" );
        }
    }

    private void startWebActivity( Context context, String link, String title ){
        Intent intent = new Intent( context, WebActivity.class );
        // The link and title travel under these exact extra keys, so the receiving screen must
        // read the same strings.
        intent.putExtra( "payment link", link );
        intent.putExtra( "page title", title );
        context.startActivity( intent );
    }

    private void copyToClipboard( int position ){
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );
        // Copies the log's shareable text, not its link; the link is copied from the MORE dialog
        // instead.
        ClipData clip = ClipData.newPlainText( "Exported Facebook Groups", logList.get( position ).getSharable() );
        clipboard.setPrimaryClip( clip );
        Notification.toast( getActivity(), "copied to clipboard" );
    }

    private boolean isInSelectionMode(){
        // Never before a fetch created logAdapter.
        return logAdapter != null && logAdapter.getSelection().size() > 0;
    }

    private void updateUIStates(){
        try {
            // From the first update on, the button shows the done icon whether or not anything is
            // selected.
            fab.setImageResource( R.mipmap.ic_action_done );
            int colorPrimary;

            // A strong accent colour means the button will act; the light one means a press only
            // shows a hint.
            if( isInSelectionMode() ){
                colorPrimary = getActivity().getResources().getColor( R.color.accent );
            } else {
                colorPrimary = getActivity().getResources().getColor( R.color.accent_light );
            }

            fab.setColorNormal( colorPrimary );

            if( logAdapter != null ){
                // Shows selected over visible rows plus the category name; with 3 of 10 selected
                // this reads "3/10 " followed by the category text.
                setLabel( logAdapter.getSelection().size() + "/" + logAdapter.getCount() + " " + Category.getLogsCategoryAsString( categoryGlobal, subCategoryGlobal ) );
            } else {
                setLabel( "0/0 " + Category.getLogsCategoryAsString( categoryGlobal, subCategoryGlobal ) );
            }

            // The empty message appears only after a fetch returned nothing, never before the
            // first fetch. Any exception in this method, such as with no activity attached, is
            // swallowed.
            if( logAdapter != null && logAdapter.getCount() == 0 ){
                tvEmptyList.setVisibility( View.VISIBLE );
            } else {
                tvEmptyList.setVisibility( View.GONE );
            }
        } catch( Exception e ){

        }
    }

    @Override
    public void onClick( View v ){
        // Only the floating button is routed here; other views are ignored.
        switch( v.getId() ){

            case R.id.fab:
                respondToFabClick();
                break;
            default:

        }
    }

    private void respondToFabClick(){
        // Needs at least one selected log; otherwise only a hint is shown.
        if( isInSelectionMode() ){
            // The host is notified before the preview dialog opens.
            onFabClickListener.onFabClick();

            MaterialDialog materialDialog = new MaterialDialog.Builder( getActivity() )
                    .title( "Selection" )
                    .customView( R.layout.custom_list_preview, false )
                    .positiveText( "OK" )
                    .onPositive( new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick( MaterialDialog dialog, DialogAction which ){
                            // Only rows still ticked in the preview are sent, and at least one is
                            // required.
                            if( selectedGraphObjectsAdapter.getSelection() != null && selectedGraphObjectsAdapter.getSelection().size() > 0 ){
                                startPostActivity( selectedGraphObjectsAdapter.getSelection() );
                            } else {
                                Notification.toast( getActivity(), "Select at least one post" );
                            }

                            dialog.dismiss();
                        }
                    } )
                    .show();

            // Assigned after show, but before any tap can reach the OK callback, which reads this
            // field.
            selectedGraphObjectsAdapter = new GraphObjectAdapter( getActivity(), logAdapter.getSelection() );
            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById( R.id.scroll );
            lvObjects.setAdapter( selectedGraphObjectsAdapter );
            lvObjects.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id ){
                    // Taps here toggle a row with no limit check, since they can only narrow the
                    // selection the list already capped.
                    if( ( (GraphObject) parent.getAdapter().getItem( position ) ).isSelected() ){
                        ( (GraphObject) parent.getAdapter().getItem( position ) ).setIsSelected( false );
                    } else {
                        ( (GraphObject) parent.getAdapter().getItem( position ) ).setIsSelected( true );
                    }
                    // Rebinds only the tapped row of the preview.
                    parent.getAdapter().getView( position, view, null );
                }
            } );


        } else {
            Notification.toast( getActivity(), "Select at least one post" );

        }
    }

    /**
     * Builds an Account from the default Facebook app and the current Facebook profile. It returns
     * it with the selected logs, the posts and alarmPosition as strings under the SELECTED_POSTS
     * result code, then finishes the activity.
     */
    private void startPostActivity( List<GraphObject> selectedPosts ){
        String appName;
        String appId;
        // With no default app, the name falls back to "None" and the id to "0".
        if( FacebookApp.getDefaultFacebookApp( getActivity() ) == null ){
            appName = "None";
        } else {
            appName = FacebookApp.getDefaultFacebookApp( getActivity() ).getName();
        }

        if( FacebookApp.getDefaultFacebookApp( getActivity() ) == null ){
            appId = "0";
        } else {
            appId = FacebookApp.getDefaultFacebookApp( getActivity() ).getId();
        }

        String name = "User";
        String imageUrl = null;
        boolean loggedIn = false;
        boolean subscribed = false;
        boolean installed = true;
        try {
            // The SDK is initialised before the current profile is read; any failure keeps the
            // logged-out defaults.
            FacebookSdk.sdkInitialize( getActivity() );
            if( Profile.getCurrentProfile() != null ){
                name = Profile.getCurrentProfile().getName();
                loggedIn = true;
                // Subscribed only when the subscription type is 1, and checked only for a
                // logged-in profile.
                if( Subscription.getSubscription( getActivity() ).getType() == 1 ){
                    subscribed = true;
                } else {
                    subscribed = false;
                }
                // Asks for a 96 by 96 profile picture.
                imageUrl = Profile.getCurrentProfile().getProfilePictureUri( 96, 96 ).toString();
            }
        } catch( Exception e ){
            e.printStackTrace();
        }
        Account account = new Account( Constant.Account.ACCOUNT_ID, name, loggedIn, imageUrl, appName, appId, subscribed, installed );

        Intent intent = new Intent();

        intent.putExtra( "graph_objects", GraphObject.getListAsString( selectedPosts ) );
        intent.putExtra( "posts", Post.getListAsString( posts ) );
        intent.putExtra( "account", Account.getAsString( account ) );
        intent.putExtra( "alarm_position", alarmPosition );
        intent.putExtra( "account", Account.getAsString( account ) );

        // The host activity's caller receives this intent through its own result callback once
        // finish runs.
        getActivity().setResult( Constant.DeleteActivity.SELECTED_POSTS, intent );
        getActivity().finish();
    }

    public void setAlarmPosition( int alarmPosition ){
        // Stored only to be copied into the result intent.
        this.alarmPosition = alarmPosition;
    }

    private void showDeleteDialog( final int position ){
        new MaterialDialog.Builder( getActivity() )
                .content( "Delete this log?" )
                .callback( new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive( MaterialDialog dialog ){
                        super.onPositive( dialog );
                        new Thread( new Runnable() {
                            @Override
                            public void run(){
                                // Deletes the stored record first, then drops the entry from the
                                // in-memory list.
                                Accessor.Logs.delete( getActivity(), logList.get( position ) );

                                logList.remove( position );
                                getActivity().runOnUiThread( new Runnable() {
                                    @Override
                                    public void run(){
                                        // Refetches with the stored category so list, adapter and
                                        // label match the database again.
                                        populate();
                                    }
                                } );
                            }
                        } ).start();

                        // Shown as soon as the worker starts, before the delete has finished.
                        Notification.toast( getActivity(), "log deleted!" );
                    }
                } )
                .positiveText( R.string.ok )
                .negativeText( "CANCEL" )
                .show();

    }

    /**
     * Lets the host filter the list from outside, the same way typing in the search bar does; with
     * no adapter yet the exception is swallowed.
     */
    public void search( String key ){
        try {
            logAdapter.getFilter().filter( key );
        } catch( Exception e ){
        }
    }
//</editor-fold>
}
