/*
 * Shows stored posts in a pull-to-refresh list that reloads from the database on each resume and
 * each pull, rebuilding its adapter every time. Taps open a post in PostActivity; long taps offer
 * opening it or passing its id to AlarmsActivity for scheduling; the FAB opens PostActivity with a
 * chosen post type. The header label is sent to the host through onDataChange after each load.
 */
package com.welrilix.blu.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu.AlarmsActivity;
import com.welrilix.blu.PostActivity;
import com.welrilix.blu.R;
import com.welrilix.blu.adapter.PostAdapter;
import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.interfaces.OnFragmentListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved posts. A tap opens the post, a long tap offers to open or schedule it, and the
 * FAB starts a new text, photo or link post. The host activity must implement
 * OnFragmentListener.
 */
public class PostsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    private View view;
    protected ListView listView;
    private TextView tvEmptyList;
    private PostAdapter postAdapter;
    private PullRefreshLayout layout;
    /**
     * Replaced by each successful load; select-all works on it directly.
     */
    private List<Post> postList = new ArrayList<Post>();
    private FloatingActionButton fab;
    private OnFragmentListener onFragmentListener;
    /**
     * Value the next select-all press applies; it starts true, so the first press selects.
     */
    private boolean select = true;
    /**
     * True while a load runs; it keeps pull-to-refresh from starting another load.
     */
    private boolean isSyncing = false;

    public PostsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast here, so a host that doesn't implement OnFragmentListener fails with
        // ClassCastException when the fragment is created.
        onFragmentListener = (OnFragmentListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        setHasOptionsMenu(true);
        initialise();
        animateFab();
        return view;
    }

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
    public void onResume() {
        super.onResume();
        animateFab();
        // Reloaded on every return, so a post saved or sent meanwhile is listed as it is stored.
        populate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.action_sort:
                sort();
                break;
            case R.id.action_select_all:
                toggleSelectAll();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void sort() {
        // Exceptions are swallowed, for example a sort before the first load while the adapter is
        // still null.
        try {
            postAdapter.sort(new Post.PostComparator());
        } catch (Exception e) {
        }
    }

    /**
     * Alternates between selecting and deselecting every post.
     */
    private void toggleSelectAll() {
        // Walks postList, every loaded post, not only the rows a search leaves visible.
        for (int i = 0; i < postList.size(); i++) {
            postList.get(i).setIsSelected(select);
        }
        select = !select;
        // The adapter stays null until the first load finishes.
        if (postAdapter != null) {
            postAdapter.notifyDataSetChanged();
        }
    }

    private void initialise() {
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);

        // Placeholder until the first load replaces it.
        setLabel("0 posts");

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.drawable.ic_content_add);
        fab.setOnClickListener(this);

        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isSyncing) {
                    populate();
                }
            }
        });
    }

    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    private void populate() {
        isSyncing = true;
        updateUIStates();

        new AsyncTask() {
            private List<Post> posts;

            @Override
            protected Object doInBackground(Object[] params) {
                // getActivity() is read on the worker thread here.
                posts = Accessor.Posts.fetchAll(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The fragment may be detached by the time loading ends; the views are then left
                // untouched.
                if (getActivity() == null) {
                    return;
                }
                // A null result keeps the previous posts.
                if (posts != null) {
                    postList = posts;
                }
                // A new adapter on each load, which drops any active search filter.
                postAdapter = new PostAdapter(getActivity(), postList);
                listView.setAdapter(postAdapter);
                isSyncing = false;
                updateUIStates();
            }
        }.execute();
    }

    private void updateUIStates() {
        layout.setRefreshing(isSyncing);

        if (postAdapter != null) {
            // Counts the adapter's rows, e.g. "12 posts"; skipped until an adapter exists.
            setLabel(postAdapter.getCount() + " posts");
        }

        // The empty text shows only once loading has finished with no rows.
        if ((postAdapter == null || postAdapter.getCount() == 0) && !isSyncing) {
            tvEmptyList.setVisibility(View.VISIBLE);
        } else {
            tvEmptyList.setVisibility(View.GONE);
        }
    }

    public void search(String key) {
        // Exceptions, such as from a null adapter before the first load, are printed and ignored.
        try {
            // A null key clears the search and shows every post again.
            postAdapter.getFilter().filter(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The post comes from the list's adapter at that position, so it matches the filtered rows
        // shown.
        startPostActivity((Post) parent.getAdapter().getItem(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Post post = (Post) parent.getAdapter().getItem(position);
        new MaterialDialog.Builder(getActivity())
                .title(post.getTitle())
                .items(new String[]{"Open", "Schedule"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Index 0 is Open; index 1 is Schedule.
                        if (which == 0) {
                            startPostActivity(post);
                        } else {
                            startAlarmsActivity(post);
                        }
                    }
                })
                .show();
        // Returning true consumes the long tap, so the ordinary click doesn't also open the post.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                showPostTypeDialog();
                break;
        }
    }

    private void showPostTypeDialog() {
        // The item index is the post type: 0 text, 1 photo, 2 link.
        new MaterialDialog.Builder(getActivity())
                .title("New post")
                .items(new String[]{"Text", "Photo", "Link"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        Intent intent = new Intent(getActivity(), PostActivity.class);
                        intent.putExtra(PostActivity.POST_TYPE, which);
                        startActivity(intent);
                    }
                })
                .show();
    }

    private void startPostActivity(Post post) {
        Intent intent = new Intent(getActivity(), PostActivity.class);
        // The whole post is passed as an extra, so Post must be Parcelable or Serializable for
        // putExtra to accept it.
        intent.putExtra(PostActivity.POST, post);
        startActivity(intent);
    }

    private void startAlarmsActivity(Post post) {
        Intent intent = new Intent(getActivity(), AlarmsActivity.class);
        // Only the post's id is passed, under AlarmsActivity.POST_ID.
        intent.putExtra(AlarmsActivity.POST_ID, post.getId());
        startActivity(intent);
    }
}
