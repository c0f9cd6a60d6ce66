/*
 * Plain JUnit tests, without Robolectric, for the rules behind voice sending. SilkRecordingSession
 * decides from the captured PCM byte count whether a recording is sent, and it admits exactly one
 * HTTP dispatch for a matching session and scope. SilkUnknownDeliveryStore encodes, keys, fences
 * and confirms entries for deliveries whose outcome is unknown, and keeps an entry in memory when
 * saving it fails.
 */
package com.sellalor.wekuaichatnative;

import static com.sellalor.wekuaichatnative.SilkRecordingSession.CaptureDecision;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VoiceRulesTest {
    static WechatMediaCache.Scope scope(String contact) {
        // Every field is fixed except the contact, so scopes differ only by contact when
        // tryAdmitHttpDispatch compares them.
        return new WechatMediaCache.Scope("https://h", "t", "s", 1, 1, "slot", 3, contact, 1, "voice-send");
    }

    static SilkRecordingSession recorded(long pcmBytes) {
        // Each session is built with 16000 and 2 and goes through markAudioStarted, addPcmBytes
        // and requestStop, in that order, before finishCapture. 16 000 × 2 × 0.9 is the 28
        // 800-byte boundary used below.
        SilkRecordingSession session = new SilkRecordingSession(1, 16000, 2, scope("alice"));
        session.markAudioStarted();
        session.addPcmBytes(pcmBytes);
        session.requestStop();
        return session;
    }

    @Test
    public void capturedAudioNotWallClockDecidesWhetherToSend() {
        // With 28 800 bytes the result is SEND even when finishCapture gets only 100, so that
        // argument cannot stop a recording with enough audio.
        assertEquals(CaptureDecision.SEND, recorded(28_800).finishCapture(100));
        // One byte short is never sent. The finishCapture argument only picks the refusal reason:
        // INSUFFICIENT_AUDIO at 5 000, and TOO_SHORT at 899.
        assertEquals(CaptureDecision.INSUFFICIENT_AUDIO, recorded(28_799).finishCapture(5_000));
        assertEquals(CaptureDecision.TOO_SHORT, recorded(28_799).finishCapture(899));
        SilkRecordingSession cancelled = recorded(64_000);
        // cancel before finishCapture gives CANCELLED even with plenty of audio.
        cancelled.cancel();
        assertEquals(CaptureDecision.CANCELLED, cancelled.finishCapture(5_000));
    }

    @Test
    public void dispatchIsAdmittedOnceForTheCurrentSessionAndThenCannotBeCancelledAway() {
        SilkRecordingSession session = recorded(64_000);
        session.finishCapture(2_000);
        // markDispatchUnknown returns false while no dispatch has been admitted.
        assertFalse("nothing is unknown before dispatch", session.markDispatchUnknown());
        assertTrue(session.beginSend());
        // Admission needs the session's first constructor value (1) and an equal scope. A
        // different id, a different contact, or a second admission after success is refused, so
        // dispatch happens at most once.
        assertFalse(session.tryAdmitHttpDispatch(2, scope("alice")));
        assertFalse(session.tryAdmitHttpDispatch(1, scope("bob")));
        assertTrue(session.tryAdmitHttpDispatch(1, scope("alice")));
        assertFalse(session.tryAdmitHttpDispatch(1, scope("alice")));
        // Once dispatch is admitted, failBeforeDispatch is refused. cancel returns true but leaves
        // the session unknown, not cancelled, and finishTerminal then returns false.
        assertFalse(session.failBeforeDispatch());
        assertTrue(session.cancel());
        assertTrue(session.isUnknown());
        assertFalse(session.finishTerminal());
    }

    static SilkUnknownDeliveryStore.Entry entry(String slot, long createdAt) {
        return new SilkUnknownDeliveryStore.Entry(1, "https://h", slot, 3, "alice", "c1", createdAt);
    }

    @Test
    public void markersRoundTripAndRejectAnythingElse() {
        SilkUnknownDeliveryStore.Entry entry = entry("slot", 5);
        assertEquals(entry, SilkUnknownDeliveryStore.decode(SilkUnknownDeliveryStore.encode(entry)));
        // The key ignores the last constructor value, so entries created at 5 and at 6 share one
        // key.
        assertEquals(SilkUnknownDeliveryStore.key(entry), SilkUnknownDeliveryStore.key(entry("slot", 6)));
        // decode returns null rather than throwing, both for arbitrary text and for a valid
        // encoding with its first two characters removed.
        assertNull(SilkUnknownDeliveryStore.decode("zz"));
        assertNull(SilkUnknownDeliveryStore.decode(SilkUnknownDeliveryStore.encode(entry).substring(2)));
        // An empty sixth value is refused by the Entry constructor.
        assertThrows(IllegalArgumentException.class,
                () -> new SilkUnknownDeliveryStore.Entry(1, "https://h", "slot", 3, "alice", "", 1));
    }

    @Test
    public void theFenceSpansSlotsButConfirmationNeedsAServerId() {
        SilkUnknownDeliveryStore.Entry entry = entry("slot-a", 5);
        // hasFence matches on the first value, the host, the 3 and the contact, but not the slot,
        // so an entry for slot-a fences the conversation in other slots too. sameConversation, by
        // contrast, does compare the slot.
        assertTrue(SilkUnknownDeliveryStore.hasFence(Collections.singletonList(entry), 1, "https://h", 3, "alice"));
        assertFalse(SilkUnknownDeliveryStore.hasFence(Collections.singletonList(entry), 2, "https://h", 3, "alice"));
        assertFalse(entry.sameConversation(1, "https://h", "slot-b", 3, "alice"));
        // confirmedBy needs a non-empty first argument and a second argument equal to the entry's
        // "c1".
        assertFalse(entry.confirmedBy("", "c1"));
        assertFalse(entry.confirmedBy("41", "c2"));
        assertTrue(entry.confirmedBy("41", "c1"));
    }

    @Test
    public void aFailedCommitThrowsButKeepsTheMarkerInMemory() {
        Map<String, SilkUnknownDeliveryStore.Entry> memory = new HashMap<>();
        // A writer that returns false makes commitOrThrow throw IOException, yet the entry is
        // already in the memory map. A writer that throws a runtime exception is also reported as
        // IOException.
        assertThrows(IOException.class, () -> SilkUnknownDeliveryStore.commitOrThrow(entry("slot", 5), memory, (k, v) -> false));
        assertEquals(1, memory.size());
        assertThrows(IOException.class, () -> SilkUnknownDeliveryStore.commitOrThrow(entry("slot", 5), memory, (k, v) -> {
            throw new IllegalStateException("disk");
        }));
    }
}
