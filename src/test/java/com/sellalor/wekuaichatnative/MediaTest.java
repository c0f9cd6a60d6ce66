/*
 * Drives media messages through MainActivity under Robolectric by clicking the row views kept in
 * rowViews by message id: an image preview, a refused image ticket, voice playback, a cached video
 * and a file handed to another app. Results are read from the reducer's phase, the latest dialog's
 * views, cached files and the intents the activity starts.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sellalor.wekuaichatnative.MediaPresentationReducer.Phase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends TestSupport {
    static Phase phase(MainActivity activity, long id) {
        return activity.mediaReducer.state(id).phase;
    }

    /**
     * Searches the latest dialog's window, so it only works after a tap has opened a dialog.
     */
    static <T extends View> T inDialog(Class<T> type) {
        return first(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), type);
    }

    /**
     * Depth-first pre-order search: returns root itself when it matches, else the first match
     * among its children in order, or null.
     */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void imagePreviewShowsTheDecodedBitmap() {
        MainActivity activity = openChat("Alice");
        activity.rowViews.get(21L).performClick();
        ZoomableImageView image = inDialog(ZoomableImageView.class);
        await(() -> image.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals(Phase.READY, phase(activity, 21));
    }

    @Test
    public void aRefusedTicketShowsThePipelinesMessage() {
        MainActivity activity = openChat("Alice");
        activity.rowViews.get(25L).performClick();
        await(() -> screen(activity).contains("图片不存在"));
        assertEquals(Phase.ERROR, phase(activity, 25));
    }

    @Test
    public void voicePlaysFromTheValidatedCacheAndStopsOnASecondTap() {
        // Robolectric's media player needs media info before it can prepare; every source gets a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity activity = openChat("Alice");
        View row = activity.rowViews.get(22L);
        row.performClick();
        await(() -> phase(activity, 22) == Phase.PLAYING);
        File wav = activity.voiceFiles.get(22L);
        // The voice cache lives in voice-cache under the files directory, not in the cache
        // directory that holds other media.
        assertEquals(new File(activity.getFilesDir(), "voice-cache"), wav.getParentFile());
        assertEquals(32044, wav.length());
        assertTrue(screen(activity).contains("[语音] 播放中"));
        // The second tap stops playback at once, so the phase is checked without waiting.
        row.performClick();
        assertEquals(Phase.STOPPED, phase(activity, 22));
    }

    @Test
    public void videoIsCachedThenPlaysInADialog() {
        MainActivity activity = openChat("Alice");
        activity.rowViews.get(23L).performClick();
        // The first tap only downloads and caches the clip; playing takes a second tap.
        await(() -> screen(activity).contains("clip.mp4 已就绪"));
        assertEquals(Phase.READY, phase(activity, 23));
        File[] cached = WechatMediaCache.root(activity.getCacheDir()).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, cached.length);
        activity.rowViews.get(23L).performClick();
        VideoView video = inDialog(VideoView.class);
        assertEquals(cached[0].getPath(), shadowOf(video).getVideoPath());
        // The shadow VideoView never prepares by itself, so the test calls the prepared listener
        // to move the phase to PLAYING.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(Phase.PLAYING, phase(activity, 23));
    }

    @Test
    public void fileOpensWithAReadableUriAndItsSafeType() {
        MainActivity activity = openChat("Alice");
        activity.rowViews.get(24L).performClick();
        await(() -> phase(activity, 24) == Phase.READY);
        // The activity starts a chooser, and the real viewing intent is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf((Activity) activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file goes out as a content URI from the app's own authority with a read grant, not
        // as a raw file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals(MainActivity.FILE_AUTHORITY, view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
