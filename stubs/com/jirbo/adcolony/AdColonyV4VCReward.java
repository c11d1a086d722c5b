/*
 * Stand-in for AdColony's reward report (com.jirbo.adcolony.AdColonyV4VCReward). No video is ever
 * watched here, so a reward is never a success.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    private final boolean success;

    public AdColonyV4VCReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
