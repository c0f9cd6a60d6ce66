/*
 * Answers a permission dialog click by passing the layout, index, role, name, permission names and
 * checked flags, then the dialog and button, to saveUserPermissions on the activity.
 */
package com.sellalor.wekuaichatnative;

import android.content.DialogInterface;
import android.widget.LinearLayout;

public final class PermissionCheckboxDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final int index;
    public final String role;
    public final String name;
    public final String[] permissions;
    /**
     * Stored by reference, not copied, so writes made to this array after construction are what
     * saveUserPermissions sees; permissions and checked are passed as separate arrays, with
     * nothing here checking that they line up.
     */
    public final boolean[] checked;

    public PermissionCheckboxDialogClickListener(MainActivity activity, LinearLayout layout, int index, String role, String name, String[] permissions, boolean[] checked) {
        this.activity = activity;
        this.layout = layout;
        this.index = index;
        this.role = role;
        this.name = name;
        this.permissions = permissions;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The framework supplies dialog and which, where which is the pressed button constant or
        // the item position; both are appended after the captured values.
        activity.saveUserPermissions(layout, index, role, name, permissions, checked, dialog, which);
    }
}
