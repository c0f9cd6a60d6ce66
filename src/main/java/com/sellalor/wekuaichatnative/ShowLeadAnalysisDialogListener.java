package com.sellalor.wekuaichatnative;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Dialog button listener. It forwards nine input fields, the layout and the JSON object to the
 * activity, together with the clicked dialog and button id.
 */
final class ShowLeadAnalysisDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final EditText firstInput;
    private final EditText secondInput;
    private final EditText thirdInput;
    private final EditText fourthInput;
    private final EditText fifthInput;
    private final EditText sixthInput;
    private final EditText seventhInput;
    private final EditText eighthInput;
    private final EditText ninthInput;
    private final LinearLayout layout;
    private final JSONObject json;

    ShowLeadAnalysisDialogListener(MainActivity activity, EditText firstInput, EditText secondInput, EditText thirdInput, EditText fourthInput, EditText fifthInput, EditText sixthInput, EditText seventhInput, EditText eighthInput, EditText ninthInput, LinearLayout layout, JSONObject json) {
        this.activity = activity;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
        this.sixthInput = sixthInput;
        this.seventhInput = seventhInput;
        this.eighthInput = eighthInput;
        this.ninthInput = ninthInput;
        this.layout = layout;
        this.json = json;
    }

    /**
     * The inputs are passed positionally in first-to-ninth order. Swapping constructor arguments
     * therefore changes which field the handler reads.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveLeadAnalysis(firstInput, secondInput, thirdInput, fourthInput, fifthInput, sixthInput, seventhInput, eighthInput, ninthInput, layout, json, dialog, which);
    }
}
