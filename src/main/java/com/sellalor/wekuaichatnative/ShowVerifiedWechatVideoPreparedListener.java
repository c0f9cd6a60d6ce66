/*
 * Waits for the media player to become ready, then passes the operation, container, video view,
 * index, scope, dialog, downloaded result and the prepared player to playVerifiedWechatVideo on
 * the activity. Android calls onPrepared once the player has loaded enough to start playback, so
 * starting playback before that point would be too early.
 */
package com.sellalor.wekuaichatnative;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

public final class ShowVerifiedWechatVideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final MediaPresentationReducer.Operation operation;
    public final View container;
    public final VideoView videoView;
    public final int index;
    public final WechatMediaCache.Scope scope;
    /**
     * The dialog that shows the video, forwarded so the activity can work with it once playback is
     * ready.
     */
    public final AlertDialog dialog;
    public final WechatMediaCache.Downloaded downloaded;

    public ShowVerifiedWechatVideoPreparedListener(MainActivity activity, MediaPresentationReducer.Operation operation, View container, VideoView videoView, int index, WechatMediaCache.Scope scope, AlertDialog dialog, WechatMediaCache.Downloaded downloaded) {
        this.activity = activity;
        this.operation = operation;
        this.container = container;
        this.videoView = videoView;
        this.index = index;
        this.scope = scope;
        this.dialog = dialog;
        this.downloaded = downloaded;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // mp is the player supplied by the framework; for a VideoView it is the view's internal
        // player, and it goes last.
        activity.playVerifiedWechatVideo(operation, container, videoView, index, scope, dialog, downloaded, mp);
    }
}
