package com.welrilix.blu.helper;

import com.welrilix.blu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Option.
 */
public class Option {

    private String title;
    /**
     * Holds a drawable resource id, not image data.
     */
    private int image;

    /**
     * Instantiates a new Option.
     *
     * @param title the title
     * @param image the image
     */
    public Option(String title, int image) {
        this.title = title;
        this.image = image;
    }

    /**
     * Get post options list.
     *
     * @return the list
     */
    public static List<Option> getPostOptions() {
        // Builds a fresh list on each call in the order Message, Photo, Link. This matches the
        // Post type codes 0, 1 and 2.
        List<Option> list = new ArrayList<>();
        list.add(new Option("Message", R.drawable.ic_text));
        list.add(new Option("Photo", R.drawable.ic_photo));
        list.add(new Option("Link", R.drawable.ic_link));
        return list;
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
     * Gets image.
     *
     * @return the image
     */
    public int getImage() {
        return image;
    }


}
