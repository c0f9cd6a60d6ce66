package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Captures every widget of the reply settings form, so a single click can read them all at once.
 */
public final class ReplySettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final CheckBox checkBox;
    public final EditText editText;
    public final CheckBox checkBox1;
    public final EditText editText1;
    public final EditText editText2;
    public final EditText editText3;
    public final CheckBox checkBox2;
    public final EditText editText4;
    public final EditText editText5;
    public final EditText editText6;
    public final EditText editText7;
    public final EditText editText8;
    public final EditText editText9;
    public final EditText editText10;
    public final EditText editText11;
    public final EditText editText12;
    public final EditText editText13;

    /**
     * Most parameters share the type EditText or CheckBox. A swapped pair compiles without
     * complaint yet feeds one field's widget where another is expected, so keep the constructor,
     * the fields and the forwarded call in the same order.
     */
    public ReplySettingsClickListener(MainActivity activity, LinearLayout layout, CheckBox checkBox, EditText editText, CheckBox checkBox1, EditText editText1, EditText editText2, EditText editText3, CheckBox checkBox2, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, EditText editText9, EditText editText10, EditText editText11, EditText editText12, EditText editText13) {
        this.activity = activity;
        this.layout = layout;
        this.checkBox = checkBox;
        this.editText = editText;
        this.checkBox1 = checkBox1;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.checkBox2 = checkBox2;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.editText7 = editText7;
        this.editText8 = editText8;
        this.editText9 = editText9;
        this.editText10 = editText10;
        this.editText11 = editText11;
        this.editText12 = editText12;
        this.editText13 = editText13;
    }

    @Override
    public void onClick(View v) {
        // The clicked view goes last, after the layout and its seventeen form widgets.
        activity.saveReplySettings(layout, checkBox, editText, checkBox1, editText1, editText2, editText3, checkBox2, editText4, editText5, editText6, editText7, editText8, editText9, editText10, editText11, editText12, editText13, v);
    }
}
