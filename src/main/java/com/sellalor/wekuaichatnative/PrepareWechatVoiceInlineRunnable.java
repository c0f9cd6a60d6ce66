/*
 * Defers one playWechatVoice call on the activity with a scope, index, operation and text view. No
 * key or handle is carried, so the call relies on what the scope and index identify.
 */
package com.sellalor.wekuaichatnative;

import android.widget.TextView;

public final class PrepareWechatVoiceInlineRunnable implements Runnable {
    public final MainActivity activity;
    public final WechatMediaCache.Scope scope;
    public final int index;
    public final MediaPresentationReducer.Operation operation;
    public final TextView view;

    public PrepareWechatVoiceInlineRunnable(MainActivity activity, WechatMediaCache.Scope scope, int index, MediaPresentationReducer.Operation operation, TextView view) {
        this.activity = activity;
        this.scope = scope;
        this.index = index;
        this.operation = operation;
        this.view = view;
    }

    @Override
    public void run() {
        // Argument order matches the constructor exactly.
        activity.playWechatVoice(scope, index, operation, view);
    }
}
