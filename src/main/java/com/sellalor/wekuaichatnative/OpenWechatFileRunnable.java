/*
 * Defers one downloadWechatFile call on the activity with a cache scope, key, operation, download
 * handle, index and view, passed in constructor order.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;

public final class OpenWechatFileRunnable implements Runnable {
    public final MainActivity activity;
    public final WechatMediaCache.Scope scope;
    public final String key;
    public final MediaPresentationReducer.Operation operation;
    public final WechatMediaCache.DownloadHandle handle;
    public final int index;
    public final View view;

    public OpenWechatFileRunnable(MainActivity activity, WechatMediaCache.Scope scope, String key, MediaPresentationReducer.Operation operation, WechatMediaCache.DownloadHandle handle, int index, View view) {
        this.activity = activity;
        this.scope = scope;
        this.key = key;
        this.operation = operation;
        this.handle = handle;
        this.index = index;
        this.view = view;
    }

    @Override
    public void run() {
        // Despite the class name, this calls the download step; the Downloaded variant in
        // OpenWechatFileDownloadedRunnable is the one that calls openDownloadedWechatFile.
        activity.downloadWechatFile(scope, key, operation, handle, index, view);
    }
}
