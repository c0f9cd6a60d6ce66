package com.sellalor.wekuaichatnative;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Forwards to the 556 handler. The 558 listener captures the same fields but reaches a different
 * activity method.
 */
public final class RenderSocialHomeClickListener556 implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final int type;
    public final LinearLayout layout;
    public final String label;

    public RenderSocialHomeClickListener556(MainActivity activity, int index, int type, LinearLayout layout, String label) {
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
