/*
 * Click listener that captures a start/end pair, a label, an enabled flag and an input field. On
 * each click it forwards them, plus the clicked view, to the activity's showSocialPage.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.EditText;

final class RenderSocialChatInputListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int start;
    private final int end;
    private final String label;
    private final boolean enabled;
    private final EditText input;

    RenderSocialChatInputListener(MainActivity activity, int start, int end, String label, boolean enabled, EditText input) {
        this.activity = activity;
        this.start = start;
        this.end = end;
        this.label = label;
        this.enabled = enabled;
        this.input = input;
    }

    @Override
    public void onClick(View v) {
        activity.showSocialPage(start, end, label, enabled, input, v);
    }
}
