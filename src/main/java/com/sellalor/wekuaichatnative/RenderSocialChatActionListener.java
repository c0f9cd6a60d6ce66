/*
 * Click listener for a chat send action that captures the input field, the title, subtitle,
 * status, count and footer views, a from/to pair, a label and an enabled flag at construction. On
 * each click it forwards all of them, plus the clicked view, to the activity's sendSocialMessage.
 * Repeated clicks on one listener therefore reuse the same captured values.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

final class RenderSocialChatActionListener implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText input;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView statusView;
    private final TextView countView;
    private final int from;
    private final int to;
    private final String label;
    private final boolean enabled;
    private final TextView footerView;

    RenderSocialChatActionListener(MainActivity activity, EditText input, TextView titleView, TextView subtitleView, TextView statusView, TextView countView, int from, int to, String label, boolean enabled, TextView footerView) {
        this.activity = activity;
        this.input = input;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.statusView = statusView;
        this.countView = countView;
        this.from = from;
        this.to = to;
        this.label = label;
        this.enabled = enabled;
        this.footerView = footerView;
    }

    @Override
    public void onClick(View v) {
        activity.sendSocialMessage(input, titleView, subtitleView, statusView, countView, from, to, label, enabled, footerView, v);
    }
}
