package com.welrilix.blu.helper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welrilix.blu.scheduler.Schedule;

import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.List;

/**
 * The type Post.
 */
public class Post implements Parcelable {

    public static final String POST_TYPE_TEXT_STRING = "text";
    public static final String POST_TYPE_PHOTO_STRING = "photo";
    public static final String POST_TYPE_LINK_STRING = "link";

    /**
     * Codes held in postType and switched on in getAsBundle. The field defaults to 0, so a new
     * Post counts as a text post.
     */
    public static final int POST_TYPE_TEXT = 0;
    public static final int POST_TYPE_PHOTO = 1;
    public static final int POST_TYPE_LINK = 2;

    /**
     * Keys used only in the parcel bundle.
     */
    private static final String KEY_POST_ID = "key post id";
    private static final String KEY_POST_LINK = "key post link";
    private static final String KEY_POST_CAPTION = "key post caption";
    private static final String KEY_POST_DESCRIPTION = "key post description";
    private static final String KEY_POST = "key post";
    private static final String KEY_POST_PICTURE = "key post image link";
    private static final String KEY_POST_NAME = "key name";
    private static final String KEY_TITLE = "key title";
    private static final String KEY_POST_TYPE = "key post type";
    private static final String KEY_IS_BEING_POSTED = "key is being posted";
    private static final String KEY_IS_CURRENTLY_POSTED = "key is currently posted";
    private static final String KEY_COMMENT = "key type";
    private static final String KEY_SPIN = "key spin";
    private static final String KEY_CREATOR = "key creator";

    private int id;
    private String postLink;
    private String postPicture;
    private String postName;
    private String postDescription;
    private String postCaption;
    private String post;
    private String title;
    private boolean isSelected;
    private int postType;
    private boolean isBeingPosted;
    private boolean isCurrentlyPosted;
    private boolean comment;
    /**
     * Starts true, and the no-arg constructor leaves it that way.
     */
    private boolean spin = true;
    private String creator;
    private boolean draft;

    private List<Schedule> schedules;

    /**
     * Not written to the parcel. It survives only through the Gson string form.
     */
    private String activity = null;

    /**
     * Instantiates a new Post.
     */
    public Post() {

    }

    /**
     * Instantiates a new Post.
     *
     * @param parcel the parcel
     */
    public Post(Parcel parcel) {
        // Must read the same keys that writeToParcel writes. isSelected, draft, schedules and
        // activity are not in the bundle, so they come back false or null.
        Bundle data = parcel.readBundle();
        id = data.getInt(KEY_POST_ID);
        title = data.getString(KEY_TITLE);
        post = data.getString(KEY_POST);
        postLink = data.getString(KEY_POST_LINK);
        postPicture = data.getString(KEY_POST_PICTURE);
        postName = data.getString(KEY_POST_NAME);
        postDescription = data.getString(KEY_POST_DESCRIPTION);
        postCaption = data.getString(KEY_POST_CAPTION);
        postType = data.getInt(KEY_POST_TYPE);
        isBeingPosted = data.getBoolean(KEY_IS_BEING_POSTED);
        isCurrentlyPosted = data.getBoolean(KEY_IS_CURRENTLY_POSTED);
        // The comment flag is stored under KEY_COMMENT. Keep this in step with writeToParcel.
        comment = data.getBoolean(KEY_COMMENT);
        spin = data.getBoolean(KEY_SPIN);
        creator = data.getString(KEY_CREATOR);
    }

    /**
     * Instantiates a new Post.
     *
     * @param title           the title
     * @param post            the post
     * @param postLink        the post link
     * @param postPicture     the post picture
     * @param postName        the post name
     * @param postDescription the post description
     * @param postCaption     the post caption
     * @param comment         the comment
     * @param spin            the spin
     * @param draft           the draft
     */
    public Post(String title, String post, String postLink, String postPicture, String postName, String postDescription, String postCaption, boolean comment, boolean spin, boolean draft) {
        this.title = title;
        this.post = post;
        this.postLink = postLink;
        this.postPicture = postPicture;
        this.postName = postName;
        this.postDescription = postDescription;
        this.postCaption = postCaption;
        this.comment = comment;
        this.spin = spin;
        this.draft = draft;
    }


    /**
     * Gets post link.
     *
     * @return the post link
     */
    public String getPostLink() {
        return postLink;
    }

    /**
     * Sets post link.
     *
     * @param postLink the post link
     */
    public void setPostLink(String postLink) {
        this.postLink = postLink;
    }

    /**
     * Gets post.
     *
     * @return the post
     */
    public String getPost() {
        return post;
    }

    /**
     * Sets post.
     *
     * @param post the post
     */
    public void setPost(String post) {
        this.post = post;
    }

    /**
     * Gets post picture.
     *
     * @return the post picture
     */
    public String getPostPicture() {
        return postPicture;
    }

    /**
     * Sets post picture.
     *
     * @param postImageLink the post image link
     */
    public void setPostPicture(String postImageLink) {
        this.postPicture = postImageLink;
    }

    /**
     * Gets post name.
     *
     * @return the post name
     */
    public String getPostName() {
        return postName;
    }

    /**
     * Sets post name.
     *
     * @param postName the post name
     */
    public void setPostName(String postName) {
        this.postName = postName;
    }

    /**
     * Gets post description.
     *
     * @return the post description
     */
    public String getPostDescription() {
        return postDescription;
    }

    /**
     * Sets post description.
     *
     * @param postDescription the post description
     */
    public void setPostDescription(String postDescription) {
        this.postDescription = postDescription;
    }

    /**
     * Gets post caption.
     *
     * @return the post caption
     */
    public String getPostCaption() {
        return postCaption;
    }

    /**
     * Sets post caption.
     *
     * @param postCaption the post caption
     */
    public void setPostCaption(String postCaption) {
        this.postCaption = postCaption;
    }

    /**
     * Is selected boolean.
     *
     * @return the boolean
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Sets is selected.
     *
     * @param isSelected the is selected
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Gets as bundle.
     *
     * @return the as bundle
     */
    public Bundle getAsBundle() {
        // Builds the Graph API parameters for this post. Null or empty fields are skipped.
        // postPicture and postLink always pass through Utils.spin, while the text fields do so
        // only when isSpin is true.
        Bundle bundle = new Bundle();
        // A type code other than 0, 1 or 2 matches no case, so only the puts after the switch
        // apply.
        switch (getPostType()) {
            case POST_TYPE_PHOTO:
                if (postPicture != null && postPicture.length() > 0) {
                    bundle.putString("url", Utils.spin(postPicture));
                }
                if (postCaption != null && postCaption.length() > 0) {
                    bundle.putString("caption", isSpin() ? Utils.spin(postCaption) : postCaption);
                }

                break;
            case POST_TYPE_TEXT:
                // Inside the switch, a text post sends only its message.
                if (post != null && post.length() > 0) {
                    bundle.putString("message", isSpin() ? Utils.spin(post) : post);
                }

                break;
            case POST_TYPE_LINK:
                if (post != null && post.length() > 0) {
                    bundle.putString("message", isSpin() ? Utils.spin(post) : post);
                }
                if (postLink != null && postLink.length() > 0) {
                    bundle.putString("link", Utils.spin(postLink));
                }
                if (postPicture != null && postPicture.length() > 0) {
                    bundle.putString("picture", Utils.spin(postPicture));
                }
                if (postName != null && postName.length() > 0) {
                    bundle.putString("name", isSpin() ? Utils.spin(postName) : postName);
                }
                if (postDescription != null && postDescription.length() > 0) {
                    bundle.putString("description", isSpin() ? Utils.spin(postDescription) : postDescription);
                }
                if (postCaption != null && postCaption.length() > 0) {
                    bundle.putString("caption", isSpin() ? Utils.spin(postCaption) : postCaption);
                }
                break;
        }


        // These puts run for every post type after the switch. Whenever link, picture, name,
        // description or caption is set, it lands in the bundle, and putString replaces any value
        // stored under the same key above.
        if (postLink != null && postLink.length() > 0) {
            bundle.putString("link", Utils.spin(postLink));
        }
        if (postPicture != null && postPicture.length() > 0) {
            bundle.putString("picture", Utils.spin(postPicture));
        }
        if (postName != null && postName.length() > 0) {
            bundle.putString("name", isSpin() ? Utils.spin(postName) : postName);
        }
        if (postDescription != null && postDescription.length() > 0) {
            bundle.putString("description", isSpin() ? Utils.spin(postDescription) : postDescription);
        }
        if (postCaption != null && postCaption.length() > 0) {
            bundle.putString("caption", isSpin() ? Utils.spin(postCaption) : postCaption);
        }
        return bundle;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Get post type int.
     *
     * @return the int
     */
    public int getPostType() {
        return postType;
    }

    /**
     * Sets post type.
     *
     * @param postType the post type
     */
    public void setPostType(int postType) {
        this.postType = postType;
    }


    /**
     * Is currently posted boolean.
     *
     * @return the boolean
     */
    public boolean isCurrentlyPosted() {
        return isCurrentlyPosted;
    }

    /**
     * Sets is currently posted.
     *
     * @param isCurrentlyPosted the is currently posted
     */
    public void setIsCurrentlyPosted(boolean isCurrentlyPosted) {
        this.isCurrentlyPosted = isCurrentlyPosted;
    }

    /**
     * Is being posted boolean.
     *
     * @return the boolean
     */
    public boolean isBeingPosted() {
        return isBeingPosted;
    }

    /**
     * Sets is being posted.
     *
     * @param isBeingPosted the is being posted
     */
    public void setIsBeingPosted(boolean isBeingPosted) {
        this.isBeingPosted = isBeingPosted;
    }

    /**
     * Get schedules list.
     *
     * @return the list
     */
    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Sets schedules.
     *
     * @param schedules the schedules
     */
    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    /**
     * Is spin boolean.
     *
     * @return the boolean
     */
    public boolean isSpin() {
        return spin;
    }

    /**
     * Sets spin.
     *
     * @param spin the spin
     */
    public void setSpin(boolean spin) {
        this.spin = spin;
    }

    /**
     * Is comment boolean.
     *
     * @return the boolean
     */
    public boolean isComment() {
        return comment;
    }

    /**
     * Sets comment.
     *
     * @param comment the comment
     */
    public void setComment(boolean comment) {
        this.comment = comment;
    }

    /**
     * Gets creator.
     *
     * @return the creator
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Sets creator.
     *
     * @param creator the creator
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Is draft boolean.
     *
     * @return the boolean
     */
    public boolean isDraft() {
        return draft;
    }

    /**
     * Sets draft.
     *
     * @param draft the draft
     */
    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    /**
     * Gets title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets activity.
     *
     * @return the activity
     */
    public String getActivity() {
        return activity;
    }

    /**
     * Sets activity.
     *
     * @param activity the activity
     */
    public void setActivity(String activity) {
        this.activity = activity;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        data.putInt(KEY_POST_ID, id);
        data.putString(KEY_TITLE, title);
        data.putString(KEY_POST, post);
        data.putString(KEY_POST_LINK, postLink);
        data.putString(KEY_POST_PICTURE, postPicture);
        data.putString(KEY_POST_NAME, postName);
        data.putString(KEY_POST_DESCRIPTION, postDescription);
        data.putString(KEY_POST_CAPTION, postCaption);
        data.putInt(KEY_POST_TYPE, postType);
        data.putBoolean(KEY_IS_BEING_POSTED, isBeingPosted);
        data.putBoolean(KEY_IS_CURRENTLY_POSTED, isCurrentlyPosted);
        // Written under KEY_COMMENT to match the parcel constructor.
        data.putBoolean(KEY_COMMENT, comment);
        data.putBoolean(KEY_SPIN, spin);
        data.putString(KEY_CREATOR, creator);
        dest.writeBundle(data);
    }

    /**
     * The Creator.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public String toString() {
        // Strips every non-word character, so "My post #1!" becomes "Mypost1". A null title
        // throws.
        return getTitle().replaceAll("\\W", "");
    }

    /**
     * Get list as string string.
     *
     * @param list the list
     * @return the string
     */
    public static String getListAsString(List<Post> list) {
        Type type = new TypeToken<List<Post>>() {
        }.getType();
        // Gson writes every instance field by reflection, including draft, schedules and activity,
        // which the parcel does not carry.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(list, type);
    }


    /**
     * Get list from string list.
     *
     * @param postListAsString the post list as string
     * @return the list
     */
    public static List<Post> getListFromString(String postListAsString) {
        // A null input returns null, not an empty list.
        List<Post> list = null;
        if (postListAsString != null) {
            Type type = new TypeToken<List<Post>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            list = gson.fromJson(postListAsString, type);
        }
        return list;
    }

    /**
     * Get as string string.
     *
     * @param post the post
     * @return the string
     */
    public static String getAsString(Post post) {
        Type type = new TypeToken<Post>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        return gson.toJson(post, type);
    }


    /**
     * Get from string post.
     *
     * @param postAsString the post as string
     * @return the post
     */
    public static Post getFromString(String postAsString) {
        // A null input returns null.
        Post post = null;
        if (postAsString != null) {
            Type type = new TypeToken<Post>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            post = gson.fromJson(postAsString, type);
        }
        return post;
    }

    /**
     * The type Post comparator.
     */
    public static class PostComparator implements Comparator<Post> {

        @Override
        public int compare(Post lhs, Post rhs) {
            // Orders by title, ignoring case. A null title on either side throws.
            return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
        }
    }
}
