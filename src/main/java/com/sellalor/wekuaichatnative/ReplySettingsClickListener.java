/*
 * Saves the reply settings form when clicked. It holds the form's widgets rather than their
 * values, so the listener reads nothing itself and saveReplySettings gets whatever the user has
 * entered at click time. The three check boxes, fourteen text fields, the layout and the clicked
 * view all go to the activity in one call.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class ReplySettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Passed first to saveReplySettings, ahead of the seventeen input widgets.
     */
    public final LinearLayout layout;
    public final CheckBox autoReplyEnabled;
    public final EditText autoReplyText;
    public final CheckBox keywordReplyEnabled;
    public final EditText keywords;
    public final EditText keywordReplyText;
    /**
     * Held as an EditText, so any parsing of the delay, and what happens when the field is empty
     * or not a number, is up to saveReplySettings.
     */
    public final EditText replyDelaySeconds;
    public final CheckBox workingHoursEnabled;
    public final EditText workStart;
    public final EditText workEnd;
    public final EditText workDays;
    public final EditText outOfHoursText;
    public final EditText holidayText;
    public final EditText welcomeText;
    public final EditText signature;
    public final EditText transferKeyword;
    public final EditText transferReplyText;
    /**
     * The limit is also still raw text here; checking for zero or negative values is left to the
     * activity.
     */
    public final EditText maxRepliesPerHour;

    /**
     * Many neighbouring parameters share the EditText type, so swapping two of them here or in the
     * onClick call would still compile and silently save one field's text as another; this order
     * has to match the order used in onClick.
     */
    public ReplySettingsClickListener(MainActivity activity, LinearLayout layout, CheckBox autoReplyEnabled, EditText autoReplyText, CheckBox keywordReplyEnabled, EditText keywords, EditText keywordReplyText, EditText replyDelaySeconds, CheckBox workingHoursEnabled, EditText workStart, EditText workEnd, EditText workDays, EditText outOfHoursText, EditText holidayText, EditText welcomeText, EditText signature, EditText transferKeyword, EditText transferReplyText, EditText maxRepliesPerHour) {
        this.activity = activity;
        this.layout = layout;
        this.autoReplyEnabled = autoReplyEnabled;
        this.autoReplyText = autoReplyText;
        this.keywordReplyEnabled = keywordReplyEnabled;
        this.keywords = keywords;
        this.keywordReplyText = keywordReplyText;
        this.replyDelaySeconds = replyDelaySeconds;
        this.workingHoursEnabled = workingHoursEnabled;
        this.workStart = workStart;
        this.workEnd = workEnd;
        this.workDays = workDays;
        this.outOfHoursText = outOfHoursText;
        this.holidayText = holidayText;
        this.welcomeText = welcomeText;
        this.signature = signature;
        this.transferKeyword = transferKeyword;
        this.transferReplyText = transferReplyText;
        this.maxRepliesPerHour = maxRepliesPerHour;
    }

    @Override
    public void onClick(View v) {
        // The clicked view goes last, after the layout and the seventeen widgets.
        activity.saveReplySettings(layout, autoReplyEnabled, autoReplyText, keywordReplyEnabled, keywords, keywordReplyText, replyDelaySeconds, workingHoursEnabled, workStart, workEnd, workDays, outOfHoursText, holidayText, welcomeText, signature, transferKeyword, transferReplyText, maxRepliesPerHour, v);
    }
}
