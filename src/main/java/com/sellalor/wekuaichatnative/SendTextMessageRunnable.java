/*
 * Defers one postTextMessage call on the activity, passing recipient wxid, content, local and
 * conversation ids, index, layout, scroll view and auth in constructor order.
 */
package com.sellalor.wekuaichatnative;

import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Carries one outgoing text message, with its ids, bubble index and auth snapshot frozen when the
 * runnable is built.
 */
public final class SendTextMessageRunnable implements Runnable {
    public final MainActivity activity;
    public final String wxid;
    public final String content;
    public final String localId;
    public final String conversationId;
    public final int index;
    public final LinearLayout layout;
    public final ScrollView scrollView;
    public final AuthSnapshot auth;

    public SendTextMessageRunnable(MainActivity activity, String wxid, String content, String localId, String conversationId, int index, LinearLayout layout, ScrollView scrollView, AuthSnapshot auth) {
        this.activity = activity;
        this.wxid = wxid;
        this.content = content;
        this.localId = localId;
        this.conversationId = conversationId;
        this.index = index;
        this.layout = layout;
        this.scrollView = scrollView;
        this.auth = auth;
    }

    @Override
    public void run() {
        // Each run makes one more postTextMessage call with identical arguments, including the
        // same localId.
        activity.postTextMessage(wxid, content, localId, conversationId, index, layout, scrollView, auth);
    }
}
