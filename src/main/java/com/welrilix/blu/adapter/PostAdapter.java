/*
 * Shows saved posts in rows and lets the list be narrowed by a text key and sorted. It keeps two
 * lists: the posts field holds every post handed in, and the adapter's own list, a copy, holds
 * only what is shown. The filter always searches the full list and replaces the shown rows with
 * its matches. sort orders both lists, so a later filter keeps the same order.
 */
package com.welrilix.blu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.welrilix.blu.R;
import com.welrilix.blu.helper.Post;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the saved posts: title, text and whether the post was sent or is a draft. The filter
 * keeps the posts whose title or text holds the key; a null key shows them all.
 */
public class PostAdapter extends ArrayAdapter<Post> {

    /**
     * The full set that the filter searches. It is the caller's list itself, so later filtering
     * sees any changes the caller makes to it.
     */
    private final List<Post> posts;

    public PostAdapter(Context context, List<Post> posts) {
        // The base class gets a copy, so clear and addAll during filtering change only the shown
        // rows and leave posts intact.
        super(context, R.layout.custom_post_preview, new ArrayList<Post>(posts));
        this.posts = posts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.custom_post_preview, parent, false);
        }

        // The second line shows the post text, falling back to the link when the text is null or
        // empty, and to the picture address when the link is too.
        Post post = getItem(position);

        ((TextView) view.findViewById(R.id.tv_title)).setText(post.getTitle());
        ((TextView) view.findViewById(R.id.tv_post)).setText(post.getPost() != null && post.getPost().length() > 0 ?
                post.getPost() : post.getPostLink() != null && post.getPostLink().length() > 0 ? post.getPostLink() : post.getPostPicture());
        ((TextView) view.findViewById(R.id.tv_status)).setText(post.isDraft() ? "draft" : "sent");
        // The background is set in both cases so that a recycled row drops an old highlight.
        view.setBackgroundResource(post.isSelected() ? R.color.primary_light : android.R.color.transparent);

        return view;
    }

    @Override
    public void sort(Comparator<? super Post> comparator) {
        // Sorting posts first means the order survives when a later filter rebuilds the shown rows
        // from it.
        Collections.sort(posts, comparator);
        super.sort(comparator);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence key) {
                List<Post> found = new ArrayList<Post>();
                for (Post post : posts) {
                    // A null key keeps every post. Otherwise a case-insensitive match in the title
                    // or the text is enough, so an empty key keeps every post whose title or text
                    // is not null.
                    if (key == null || contains(post.getTitle(), key) || contains(post.getPost(), key)) {
                        found.add(post);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence key, FilterResults results) {
                // Change notification is paused so that clear and addAll cause one refresh at
                // notifyDataSetChanged instead of one each. notifyDataSetChanged also turns
                // automatic notification back on.
                setNotifyOnChange(false);
                clear();
                addAll((List<Post>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Both sides are lowercased in the default locale, so the key Hel matches the title hello
     * world; a null text never matches.
     */
    private static boolean contains(String text, CharSequence key) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(key.toString().toLowerCase(Locale.getDefault()));
    }
}
