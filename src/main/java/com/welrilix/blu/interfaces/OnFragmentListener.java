/*
 * Three callbacks that pass a group id, a category string and a search flag.
 */
package com.welrilix.blu.interfaces;

public interface OnFragmentListener {

    void onDataChange(String group_id);
    void onCategoryChange(String category);
    void isSearching(boolean isSearching);
}
