/*
 * End-to-end voice tests through MainActivity against the backend. Microphone permission is
 * granted, AudioRecord reads come from a synthetic source, and a recording is made in the chat
 * with Alice. Results are checked on screen, in the backend's stored messages, and in the
 * SilkUnknownDeliveryStore prefs keys. Two tests lose the answer to a send, either through
 * /stub/voice/drop-next or by killing the backend. They check that the unknown-delivery marker
 * blocks new recordings, survives a restart, and is cleared by history or by the user.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends TestSupport {
    @Before
    public void microphone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read sleeps 5 ms, so capture advances gradually on its own thread. It fills the
        // whole requested range with a repeating nonzero pattern, and returning size makes every
        // read complete.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) audio[offset + i] = (byte) (i * 7);
                return size;
            }
        });
    }

    @After
    public void quiet() {
        // Clearing the source keeps it from carrying over into later tests.
        ShadowAudioRecord.clearSource();
    }

    static void record(MainActivity activity) {
        click(activity, "语音");
        // The first press starts recording, and the status is already set when click returns.
        assertEquals("录音中…再按一次结束", activity.recordStatus.getText().toString());
        // Waits until 1 500 ms of PCM has been captured, well above the 28 800-byte boundary at 16
        // 000 × 2 seen in VoiceRulesTest, so the second press leads to a send.
        await(() -> activity.recording.pcmDurationMs() >= 1500);
        click(activity, "语音");
    }

    static boolean markerShown(MainActivity activity) {
        return screen(activity).contains("已在微信核对？点此确认");
    }

    @Test
    public void recordedVoiceIsSentStoredAndLabelled() throws Exception {
        MainActivity activity = openChat("Alice");
        record(activity);
        await(() -> activity.recordStatus.getText().toString().startsWith("语音已发送（"));
        // Reads the conversation back from the backend with contact wxid_alice, binding 3 and slot
        // slot-a. The newest stored message must be the voice.
        JSONArray stored = api("GET", "/api/wechat/messages?contact=wxid_alice&binding_id=3&slot_key=slot-a", null)
                .getJSONArray("messages");
        JSONObject last = stored.getJSONObject(stored.length() - 1);
        assertEquals("voice", last.getString("media_type"));
        // The stored path must sit under the user and binding folders.
        assertTrue(last.getString("media_path").startsWith("/data/voices/user-1/binding-3/"));
        await(() -> screen(activity).contains("我：[语音]"));
    }

    @Test
    public void withoutMicrophonePermissionNothingIsRecorded() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = openChat("Alice");
        click(activity, "语音");
        // Pressing 语音 without permission only requests RECORD_AUDIO. The test then delivers the
        // denial itself, which must show the toast and leave recording null.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_RECORD_AUDIO,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("没有麦克风权限，无法录音", ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.recording);
    }

    @Test
    public void aCutOffAnswerLeavesAMarkerUntilHistoryConfirmsIt() throws Exception {
        // Posted before the chat is opened, so it affects the recording made below.
        api("POST", "/stub/voice/drop-next", new JSONObject());
        MainActivity activity = openChat("Alice");
        record(activity);
        await(() -> activity.recordStatus.getText().toString().startsWith(SilkUnknownDeliveryStore.MESSAGE));
        // After the unknown status appears, the marker must clear on its own: the in-memory list
        // empties, the confirm row disappears, and no prefs key with PREFIX is left.
        await(() -> activity.unknownDeliveries.isEmpty() && !markerShown(activity));
        assertFalse(activity.prefs.getAll().keySet().stream().anyMatch(k -> k.startsWith(SilkUnknownDeliveryStore.PREFIX)));
    }

    @Test
    public void anUnknownDeliveryFencesVoiceUntilTheUserConfirms() throws Exception {
        MainActivity activity = openChat("Alice");
        // Killing the backend and waiting for it to exit means the send gets no answer, which
        // leaves exactly one marker saved in prefs.
        backend.destroy();
        backend.waitFor();
        record(activity);
        await(() -> markerShown(activity));
        assertEquals(1, activity.prefs.getAll().keySet().stream().filter(k -> k.startsWith(SilkUnknownDeliveryStore.PREFIX)).count());

        // While a marker exists, pressing 语音 shows MESSAGE and the new session ends terminal
        // instead of recording.
        click(activity, "语音");
        assertEquals(SilkUnknownDeliveryStore.MESSAGE, activity.recordStatus.getText().toString());
        assertTrue(activity.recording.isTerminal());

        // A freshly launched activity loads the marker back from prefs.
        MainActivity restarted = launch();
        assertEquals("markers survive a restart", 1, restarted.unknownDeliveries.size());

        // Clicking the row that starts with MESSAGE confirms the marker. It clears both memory and
        // prefs, after which a press starts recording again. leaveChat ends that recording.
        click(activity, SilkUnknownDeliveryStore.MESSAGE);
        assertFalse(markerShown(activity));
        assertTrue(activity.unknownDeliveries.isEmpty());
        assertFalse(activity.prefs.getAll().keySet().stream().anyMatch(k -> k.startsWith(SilkUnknownDeliveryStore.PREFIX)));
        click(activity, "语音");
        assertEquals("录音中…再按一次结束", activity.recordStatus.getText().toString());
        activity.leaveChat();
    }
}
