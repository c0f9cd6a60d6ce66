/*
 * Holds a Downloaded result together with its index, cache scope, key, operation and view, and on
 * run hands them to openDownloadedWechatFile on the activity in constructor order.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;

public final class OpenWechatFileDownloadedRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final WechatMediaCache.Scope scope;
    public final WechatMediaCache.Downloaded downloaded;
    public final String key;
    public final MediaPresentationReducer.Operation operation;
    public final View view;

    public OpenWechatFileDownloadedRunnable(MainActivity activity, int index, WechatMediaCache.Scope scope, WechatMediaCache.Downloaded downloaded, String key, MediaPresentationReducer.Operation operation, View view) {
        this.activity = activity;
        this.index = index;
        this.scope = scope;
        this.downloaded = downloaded;
        this.key = key;
        this.operation = operation;
        this.view = view;
    }

    @Override
    public void run() {
        // Nothing is checked here, so a null downloaded, key or view reaches the activity
        // unchanged.
        activity.openDownloadedWechatFile(index, scope, downloaded, key, operation, view);
    }
}
