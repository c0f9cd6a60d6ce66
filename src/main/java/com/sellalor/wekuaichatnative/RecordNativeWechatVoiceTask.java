/*
 * Runnable that holds a voice recording's view, path, label and duration and, when run, hands them
 * unchanged to the activity's method for showing the recording result; it checks nothing itself.
 */
package com.sellalor.wekuaichatnative;

import android.widget.TextView;

final class RecordNativeWechatVoiceTask implements Runnable {
    private final MainActivity activity;
    private final TextView view;
    private final String path;
    private final String label;
    private final int duration;

    RecordNativeWechatVoiceTask(MainActivity activity, TextView view, String path, String label, int duration) {
        this.activity = activity;
        this.view = view;
        this.path = path;
        this.label = label;
        this.duration = duration;
    }

    @Override
    public void run() {
        activity.showVoiceRecordResult(view, path, label, duration);
    }
}
