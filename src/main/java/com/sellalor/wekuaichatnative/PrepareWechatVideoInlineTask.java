/*
 * Runnable that carries one video message's id, a WechatMediaCache scope (not the reducer's
 * Scope), path, reducer Operation, download handle, index and row views, and on run passes them
 * unchanged to the activity's video download method. All fields are final, so the values are fixed
 * when the task is built; it checks nothing and runs on whatever thread calls run.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.TextView;

final class PrepareWechatVideoInlineTask implements Runnable {
    private final MainActivity activity;
    private final long messageId;
    private final WechatMediaCache.Scope scope;
    private final String path;
    private final MediaPresentationReducer.Operation operation;
    private final WechatMediaCache.DownloadHandle handle;
    private final int index;
    private final View view;
    private final TextView titleView;
    private final TextView statusView;
    private final String label;

    PrepareWechatVideoInlineTask(MainActivity activity, long messageId, WechatMediaCache.Scope scope, String path, MediaPresentationReducer.Operation operation, WechatMediaCache.DownloadHandle handle, int index, View view, TextView titleView, TextView statusView, String label) {
        this.activity = activity;
        this.messageId = messageId;
        this.scope = scope;
        this.path = path;
        this.operation = operation;
        this.handle = handle;
        this.index = index;
        this.view = view;
        this.titleView = titleView;
        this.statusView = statusView;
        this.label = label;
    }

    @Override
    public void run() {
        activity.downloadWechatVideo(messageId, scope, path, operation, handle, index, view, titleView, statusView, label);
    }
}
