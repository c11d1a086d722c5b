/*
 * Stand-in for AdColony's ad (com.jirbo.adcolony.AdColonyAd): an attempt to show it is recorded;
 * with no video available here, it is never shown.
 */
package com.jirbo.adcolony;

public class AdColonyAd {

    protected boolean shown;

    public boolean notShown() {
        return !shown;
    }
}
