package com.sellalor.wekuaichatnative;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class PermissionRoleDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final int index;
    public final String role;
    public final JSONObject json;
    /**
     * The names and selection arrays are stored by reference, not copied. Any writes made to them
     * after construction are what the click sees.
     */
    public final String[] names;
    public final int[] selection;

    public PermissionRoleDialogClickListener(MainActivity activity, LinearLayout layout, int index, String role, JSONObject json, String[] names, int[] selection) {
        this.activity = activity;
        this.layout = layout;
        this.index = index;
        this.role = role;
        this.json = json;
        this.names = names;
        this.selection = selection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and the chosen item index are appended after the captured values.
        activity.saveUserRole(layout, index, role, json, names, selection, dialog, which);
    }
}
