/*
 * Click listener that keeps a JSON object, a layout, an index and a name fixed at construction
 * and, when clicked, forwards them with the clicked view to the activity's
 * showPermissionCheckboxDialog method.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Captures the same values as the role listener but with json leading. Keep the constructor and the
 * forwarded call in this order.
 */
public final class RenderUserPermissionDetailPermissionsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject json;
    public final LinearLayout layout;
    public final int index;
    public final String name;

    public RenderUserPermissionDetailPermissionsClickListener(MainActivity activity, JSONObject json, LinearLayout layout, int index, String name) {
        this.activity = activity;
        this.json = json;
        this.layout = layout;
        this.index = index;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is appended last, and the JSON object goes on as the same reference,
        // with nothing read from it here.
        activity.showPermissionCheckboxDialog(json, layout, index, name, v);
    }
}
