/*
 * Click listener that stores an activity, an index, a type, a layout and a label when built and,
 * on each click, passes them with the clicked view to the activity's showSocialGroupType method.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Forwards to the group-type tab handler. The group listener captures the same fields but reaches a
 * different activity method.
 */
public final class RenderSocialHomeTypeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final int type;
    public final LinearLayout layout;
    public final String label;

    /**
     * Every field is final and assigned only here, so later clicks always see the same captured
     * values.
     */
    public RenderSocialHomeTypeClickListener(MainActivity activity, int index, int type, LinearLayout layout, String label) {
        this.activity = activity;
        this.index = index;
        this.type = type;
        this.layout = layout;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        // index and type are both int, so swapping them would compile unnoticed.
        activity.showSocialGroupType(index, type, layout, label, v);
    }
}
