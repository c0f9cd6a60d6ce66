/*
 * Answers a block or unblock confirmation by passing the blocked flag, contact wxid, nickname,
 * index, auth snapshot and completion callback, then the dialog and button, to saveContactBlock on
 * the activity.
 */
package com.sellalor.wekuaichatnative;

import android.content.DialogInterface;

public final class ToggleContactBlockClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean blocked;
    public final String wxid;
    public final String nickname;
    public final int index;
    public final AuthSnapshot auth;
    /**
     * Forwarded unchanged and never run by this class; whether and when it runs is up to
     * saveContactBlock.
     */
    public final Runnable onDone;

    public ToggleContactBlockClickListener(MainActivity activity, boolean blocked, String wxid, String nickname, int index, AuthSnapshot auth, Runnable onDone) {
        this.activity = activity;
        this.blocked = blocked;
        this.wxid = wxid;
        this.nickname = nickname;
        this.index = index;
        this.auth = auth;
        this.onDone = onDone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // blocked was fixed at construction, so a second click sends the same flag again rather
        // than toggling.
        activity.saveContactBlock(blocked, wxid, nickname, index, auth, onDone, dialog, which);
    }
}
