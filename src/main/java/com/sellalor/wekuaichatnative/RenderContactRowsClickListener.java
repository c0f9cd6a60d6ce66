/*
 * Binds one contact row's index, wxid, nickname and remark to a click, and passes them with the
 * clicked view to openContact on the activity. Each row gets its own instance.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;

public final class RenderContactRowsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final String wxid;
    public final String nickname;
    public final String remark;

    public RenderContactRowsClickListener(MainActivity activity, int index, String wxid, String nickname, String remark) {
        this.activity = activity;
        this.index = index;
        this.wxid = wxid;
        this.nickname = nickname;
        this.remark = remark;
    }

    @Override
    public void onClick(View v) {
        activity.openContact(index, wxid, nickname, remark, v);
    }
}
