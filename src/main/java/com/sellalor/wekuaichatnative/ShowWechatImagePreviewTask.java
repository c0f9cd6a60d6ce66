/*
 * Runnable that carries an image message's id, path, reducer Operation, a ChatImagePolicy scope,
 * the preview dialog, its zoomable image view and the root view. On run it hands them unchanged to
 * the activity's image preview loader. Whether the Operation still owns the item is decided by
 * MediaPresentationReducer, not here.
 */
package com.sellalor.wekuaichatnative;

import android.app.AlertDialog;
import android.view.View;

final class ShowWechatImagePreviewTask implements Runnable {
    private final MainActivity activity;
    private final long messageId;
    private final String path;
    private final MediaPresentationReducer.Operation operation;
    private final ChatImagePolicy.Scope scope;
    private final AlertDialog dialog;
    private final ZoomableImageView imageView;
    private final View root;

    ShowWechatImagePreviewTask(MainActivity activity, long messageId, String path, MediaPresentationReducer.Operation operation, ChatImagePolicy.Scope scope, AlertDialog dialog, ZoomableImageView imageView, View root) {
        this.activity = activity;
        this.messageId = messageId;
        this.path = path;
        this.operation = operation;
        this.scope = scope;
        this.dialog = dialog;
        this.imageView = imageView;
        this.root = root;
    }

    @Override
    public void run() {
        activity.loadWechatImagePreview(messageId, path, operation, scope, dialog, imageView, root);
    }
}
