/*
 * Carries the views and media details for one inline video entry, and on run passes them in
 * constructor order to showWechatVideoReady on the activity. The name says prepare, but the call
 * made is the show-ready step. The container and both text views are held directly, so if that
 * method changes them, run has to happen on the main thread, as Android requires for view updates.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.TextView;

public final class PrepareWechatVideoInlineRunnable implements Runnable {
    public final MainActivity activity;
    public final View container;
    public final TextView titleView;
    public final TextView durationView;
    public final String path;
    public final WechatMediaCache.Scope scope;
    public final int index;
    public final WechatMediaCache.Downloaded downloaded;
    public final MediaPresentationReducer.Operation operation;

    public PrepareWechatVideoInlineRunnable(MainActivity activity, View container, TextView titleView, TextView durationView, String path, WechatMediaCache.Scope scope, int index, WechatMediaCache.Downloaded downloaded, MediaPresentationReducer.Operation operation) {
        this.activity = activity;
        this.container = container;
        this.titleView = titleView;
        this.durationView = durationView;
        this.path = path;
        this.scope = scope;
        this.index = index;
        this.downloaded = downloaded;
        this.operation = operation;
    }

    @Override
    public void run() {
        // path and downloaded are forwarded side by side, and nothing here checks that they refer
        // to the same file.
        activity.showWechatVideoReady(container, titleView, durationView, path, scope, index, downloaded, operation);
    }
}
