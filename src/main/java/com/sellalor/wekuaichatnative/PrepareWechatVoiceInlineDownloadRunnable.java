/*
 * Defers one downloadWechatVoice call on the activity, passing index, media scope, operation, key,
 * voice download handle and target text view in constructor order.
 */
package com.sellalor.wekuaichatnative;

import android.widget.TextView;

public final class PrepareWechatVoiceInlineDownloadRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final WechatMediaCache.Scope scope;
    public final MediaPresentationReducer.Operation operation;
    public final String key;
    /**
     * The handle comes from VoiceCache, while the scope comes from WechatMediaCache, so one run
     * spans both caches.
     */
    public final VoiceCache.DownloadHandle handle;
    public final TextView view;

    public PrepareWechatVoiceInlineDownloadRunnable(MainActivity activity, int index, WechatMediaCache.Scope scope, MediaPresentationReducer.Operation operation, String key, VoiceCache.DownloadHandle handle, TextView view) {
        this.activity = activity;
        this.index = index;
        this.scope = scope;
        this.operation = operation;
        this.key = key;
        this.handle = handle;
        this.view = view;
    }

    @Override
    public void run() {
        // A null handle or view is forwarded as is, since run does no checks.
        activity.downloadWechatVoice(index, scope, operation, key, handle, view);
    }
}
