/*
 * Stand-in for AdColony's availability listener (com.jirbo.adcolony.AdColonyAdAvailabilityListener).
 */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {

    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
