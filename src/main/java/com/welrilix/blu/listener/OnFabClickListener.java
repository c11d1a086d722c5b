package com.welrilix.blu.listener;

/**
 * Listener notified when the floating action button is clicked
 */
public interface OnFabClickListener {
    /**
     * Takes no arguments, so one listener cannot tell callers apart.
     */
    public void onFabClick();
}
