/*
 * Stand-in for the old AdMob SDK class com.admob.android.ads.AdManager (no Maven artifact exists).
 * The ad service is not rebuilt: this stand-in serves no ads and contacts nothing.
 */
package com.admob.android.ads;

public class AdManager {

    private AdManager() {
    }

    /** The real SDK sent test ads to these devices; with no ads served, there is nothing to mark. */
    public static void setTestDevices(String[] devices) {
    }
}
