/*
 * Freezes the arguments of one scanWechatConnection call on the activity, and run passes them
 * through in constructor order. The fields are final, so each run repeats the call with the same
 * references, though the layout and JSON object themselves stay mutable.
 */
package com.sellalor.wekuaichatnative;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class CreateAndScanWechatConnectionRunnable implements Runnable {
    public final MainActivity activity;
    public final AuthSnapshot auth;
    public final String wxid;
    public final long timestamp;
    public final LinearLayout layout;
    public final JSONObject json;

    public CreateAndScanWechatConnectionRunnable(MainActivity activity, AuthSnapshot auth, String wxid, long timestamp, LinearLayout layout, JSONObject json) {
        this.activity = activity;
        this.auth = auth;
        this.wxid = wxid;
        this.timestamp = timestamp;
        this.layout = layout;
        this.json = json;
    }

    @Override
    public void run() {
        activity.scanWechatConnection(auth, wxid, timestamp, layout, json);
    }
}
