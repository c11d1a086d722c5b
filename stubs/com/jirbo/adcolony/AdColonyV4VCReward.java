/*
 * Stand-in for AdColony's reward report (com.jirbo.adcolony.AdColonyV4VCReward). No video is ever
 * watched here, so a reward is never a success.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    public boolean success() {
        return false;
    }
}
