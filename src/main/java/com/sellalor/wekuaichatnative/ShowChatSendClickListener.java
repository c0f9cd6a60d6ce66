/*
 * Click listener for the chat send action: it captures the input field, message layout, scroll
 * view and conversation id, and on click hands them with the clicked view to the activity's
 * sendChatInput method.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Holds the input field itself, so its current contents are reachable at click time. The
 * conversation id, by contrast, is a String fixed at construction.
 */
public final class ShowChatSendClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText inputField;
    public final LinearLayout messageLayout;
    public final ScrollView scrollView;
    public final String conversationId;

    public ShowChatSendClickListener(MainActivity activity, EditText inputField, LinearLayout messageLayout, ScrollView scrollView, String conversationId) {
        this.activity = activity;
        this.inputField = inputField;
        this.messageLayout = messageLayout;
        this.scrollView = scrollView;
        this.conversationId = conversationId;
    }

    @Override
    public void onClick(View v) {
        // The field itself is forwarded rather than its text, so the target reads whatever the
        // field holds at the moment of the click.
        activity.sendChatInput(inputField, messageLayout, scrollView, conversationId, v);
    }
}
