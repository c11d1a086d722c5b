package com.welrilix.blu.interfaces;

/**
 * Interface to deliver file request request status to those interested as soon as request is made
 */
public interface OnFileRequestListener {

    /**
     * Carries no request details, so listeners must look up any state themselves.
     */
    public void onRequest();
}
