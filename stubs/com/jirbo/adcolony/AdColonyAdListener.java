/*
 * Stand-in for AdColony's ad listener (com.jirbo.adcolony.AdColonyAdListener).
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener {

    void onAdColonyAdAttemptFinished(AdColonyAd ad);

    void onAdColonyAdStarted(AdColonyAd ad);
}
