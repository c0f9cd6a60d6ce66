/*
 * Runnable that keeps a message text, label, index, layout and scroll view and, when run, passes
 * them unchanged to the activity's showTextMessageResult. It does no work of its own and runs on
 * whatever thread calls run.
 */
package com.sellalor.wekuaichatnative;

import android.widget.LinearLayout;
import android.widget.ScrollView;

final class SendTextMessageTask implements Runnable {
    private final MainActivity activity;
    private final String text;
    private final String label;
    private final int index;
    private final LinearLayout layout;
    private final ScrollView scrollView;

    SendTextMessageTask(MainActivity activity, String text, String label, int index, LinearLayout layout, ScrollView scrollView) {
        this.activity = activity;
        this.text = text;
        this.label = label;
        this.index = index;
        this.layout = layout;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        activity.showTextMessageResult(text, label, index, layout, scrollView);
    }
}
