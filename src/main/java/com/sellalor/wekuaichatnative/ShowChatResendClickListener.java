/*
 * Click listener for resending a chat text: it stores a conversation id, the text, a message
 * layout and a scroll view, and on click passes them with the clicked view to the activity's
 * resendTextMessage method.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Carries a conversation id and text fixed at construction. Both are Strings, so the forwarded
 * order must match the target's parameters by position.
 */
public final class ShowChatResendClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String conversationId;
    public final String text;
    public final LinearLayout messageLayout;
    public final ScrollView scrollView;

    public ShowChatResendClickListener(MainActivity activity, String conversationId, String text, LinearLayout messageLayout, ScrollView scrollView) {
        this.activity = activity;
        this.conversationId = conversationId;
        this.text = text;
        this.messageLayout = messageLayout;
        this.scrollView = scrollView;
    }

    @Override
    public void onClick(View v) {
        // The text was fixed when the listener was built, so a resend repeats exactly what was
        // captured, whatever is typed afterwards.
        activity.resendTextMessage(conversationId, text, messageLayout, scrollView, v);
    }
}
