/*
 * Submits a login form on click by handing the user and password fields, the remember check box,
 * the status view and the clicked view to submitLogin on the activity.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

final public class ShowLoginClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText userField;
    public final EditText passwordField;
    public final CheckBox rememberCheckBox;
    public final TextView statusView;

    public ShowLoginClickListener(MainActivity activity, EditText userField, EditText passwordField, CheckBox rememberCheckBox, TextView statusView) {
        this.activity = activity;
        this.userField = userField;
        this.passwordField = passwordField;
        this.rememberCheckBox = rememberCheckBox;
        this.statusView = statusView;
    }

    @Override
    public void onClick(View v) {
        // Widgets are passed rather than their text, so the input read is whatever is entered at
        // click time, not at construction.
        activity.submitLogin(userField, passwordField, rememberCheckBox, statusView, v);
    }
}
