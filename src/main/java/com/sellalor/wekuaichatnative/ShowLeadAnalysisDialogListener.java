/*
 * Dialog click listener that captures nine lead input fields, a layout and a JSONObject when the
 * dialog is built. On a click it passes them, with the dialog and the clicked identifier, to the
 * activity's saveLeadAnalysis. It stores the EditText objects rather than their text, so edits
 * made after the dialog is built are still visible to the save method.
 */
package com.sellalor.wekuaichatnative;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class ShowLeadAnalysisDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final EditText nameInput;
    private final EditText phoneInput;
    private final EditText companyInput;
    private final EditText industryInput;
    private final EditText budgetInput;
    private final EditText intentLevelInput;
    private final EditText stageInput;
    private final EditText nextFollowUpInput;
    private final EditText notesInput;
    private final LinearLayout layout;
    /**
     * The same JSONObject reference is handed over on every click; nothing here copies it.
     */
    private final JSONObject json;

    ShowLeadAnalysisDialogListener(MainActivity activity, EditText nameInput, EditText phoneInput, EditText companyInput, EditText industryInput, EditText budgetInput, EditText intentLevelInput, EditText stageInput, EditText nextFollowUpInput, EditText notesInput, LinearLayout layout, JSONObject json) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.phoneInput = phoneInput;
        this.companyInput = companyInput;
        this.industryInput = industryInput;
        this.budgetInput = budgetInput;
        this.intentLevelInput = intentLevelInput;
        this.stageInput = stageInput;
        this.nextFollowUpInput = nextFollowUpInput;
        this.notesInput = notesInput;
        this.layout = layout;
        this.json = json;
    }

    /**
     * The inputs are passed positionally in the order of the lead fields. Swapping constructor
     * arguments therefore changes which field the handler reads.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the button or item identifier that DialogInterface supplies; it is forwarded
        // unchanged so the activity can tell which choice was made.
        activity.saveLeadAnalysis(nameInput, phoneInput, companyInput, industryInput, budgetInput, intentLevelInput, stageInput, nextFollowUpInput, notesInput, layout, json, dialog, which);
    }
}
