/*
 * Defers a call to showAppUpdate on the activity, with the force, silent, version and url values
 * fixed at construction. run adds no logic of its own, so the call happens on whatever thread runs
 * this.
 */
package com.sellalor.wekuaichatnative;

public final class CheckAppUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean forceUpdate;
    public final boolean silent;
    public final String version;
    public final String url;

    public CheckAppUpdateRunnable(MainActivity activity, boolean forceUpdate, boolean silent, String version, String url) {
        this.activity = activity;
        this.forceUpdate = forceUpdate;
        this.silent = silent;
        this.version = version;
        this.url = url;
    }

    @Override
    public void run() {
        activity.showAppUpdate(forceUpdate, silent, version, url);
    }
}
