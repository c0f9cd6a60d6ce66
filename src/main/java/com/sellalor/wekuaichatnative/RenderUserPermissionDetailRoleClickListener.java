/*
 * Click listener that captures a layout, an index, a name and a JSON object and, on click,
 * forwards them with the clicked view to the activity's showPermissionRoleDialog method.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Forwards layout first, whereas the permissions listener takes json first. Each call's order must match
 * its own target method.
 */
public final class RenderUserPermissionDetailRoleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final int index;
    public final String name;
    public final JSONObject json;

    public RenderUserPermissionDetailRoleClickListener(MainActivity activity, LinearLayout layout, int index, String name, JSONObject json) {
        this.activity = activity;
        this.layout = layout;
        this.index = index;
        this.name = name;
        this.json = json;
    }

    @Override
    public void onClick(View v) {
        // Argument order mirrors the constructor, so the fields line up with the target's
        // parameters by position, and the clicked view goes last.
        activity.showPermissionRoleDialog(layout, index, name, json, v);
    }
}
