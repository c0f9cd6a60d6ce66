package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Captures the same values as the 462 listener but with json leading. Keep the constructor and the
 * forwarded call in this order.
 */
public final class RenderUserPermissionDetailClickListener463 implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject json;
    public final LinearLayout layout;
    public final int index;
    public final String name;

    public RenderUserPermissionDetailClickListener463(MainActivity activity, JSONObject json, LinearLayout layout, int index, String name) {
        this.activity = activity;
        this.json = json;
        this.layout = layout;
        this.index = index;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        activity.showPermissionCheckboxDialog(json, layout, index, name, v);
    }
}
