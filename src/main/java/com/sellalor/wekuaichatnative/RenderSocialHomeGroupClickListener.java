/*
 * Click listener that stores an activity, an index, a type, a layout and a label when built and,
 * on each click, hands all five plus the clicked view to the activity's openSocialGroup method.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Same captured fields as the type listener, but it forwards to the group handler, so keep the two
 * distinct.
 */
public final class RenderSocialHomeGroupClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final int type;
    public final LinearLayout layout;
    public final String label;

    /**
     * Every field is final and set only here, so each click forwards the values captured at
     * construction.
     */
    public RenderSocialHomeGroupClickListener(MainActivity activity, int index, int type, LinearLayout layout, String label) {
        this.activity = activity;
        this.index = index;
        this.type = type;
        this.layout = layout;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        // index precedes type. Both are int, so a swap would compile unnoticed.
        activity.openSocialGroup(index, type, layout, label, v);
    }
}
