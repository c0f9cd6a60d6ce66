/*
 * Tracks one voice recording from capture through sending to its final outcome, using a lock-free
 * state machine in an AtomicReference and a separately synchronized flag for whether the HTTP send
 * was admitted. Capture moves STARTING to RECORDING to STOP_REQUESTED, and finishCapture uses the
 * counted PCM bytes to choose between sending (900 ms or more of audio) and discarding. beginSend
 * and tryAdmitHttpDispatch then gate the network call on the caller's current session id and
 * scope. Once dispatch is admitted, cancel and markDispatchUnknown lead to UNKNOWN and never to
 * CANCELLED, because the remote side may already have the message.
 */
package com.sellalor.wekuaichatnative;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class SilkRecordingSession {
    enum State { STARTING, RECORDING, STOP_REQUESTED, FINALIZING, SENDING, CANCELLED, REJECTED, UNKNOWN, TERMINAL }
    enum CaptureDecision { SEND, TOO_SHORT, INSUFFICIENT_AUDIO, CANCELLED }
    enum DeliveryOutcome { ACCEPTED, DEFINITIVE_REJECTION, UNKNOWN }

    final long id;
    final int sampleRate;
    final int bytesPerSample;
    final WechatMediaCache.Scope scope;
    final long createdAtMs;
    private final AtomicReference<State> state = new AtomicReference<>(State.STARTING);
    private final AtomicLong pcmBytes = new AtomicLong(0);
    private boolean httpDispatchAdmitted;
    volatile File file;

    SilkRecordingSession(long id, int sampleRate, int bytesPerSample, WechatMediaCache.Scope scope) {
        this.id = id;
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        this.scope = scope;
        createdAtMs = System.currentTimeMillis();
    }

    boolean markAudioStarted() { return state.compareAndSet(State.STARTING, State.RECORDING); }
    boolean isRecording() { return state.get() == State.RECORDING; }
    boolean shouldCapture() { return state.get() == State.RECORDING; }
    /**
     * The loop retries when another thread changes the state between the read and the CAS; any
     * state past RECORDING returns false.
     */
    boolean requestStop() {
        for (;;) {
            State now = state.get();
            if (now != State.STARTING && now != State.RECORDING) return false;
            if (state.compareAndSet(now, State.STOP_REQUESTED)) return true;
        }
    }

    /**
     * Zero or negative deltas are ignored, so the count never decreases.
     */
    void addPcmBytes(long delta) { if (delta > 0) pcmBytes.addAndGet(delta); }
    long pcmBytes() { return pcmBytes.get(); }
    /**
     * At 16000 Hz and 2 bytes per sample, 32000 bytes make one second, so 48000 bytes give 1500
     * ms; a zero rate or sample size returns 0 instead of dividing by zero.
     */
    long pcmDurationMs() {
        long bytesPerSecond = (long) sampleRate * bytesPerSample;
        return bytesPerSecond > 0 ? pcmBytes.get() * 1000L / bytesPerSecond : 0;
    }

    /**
     * wallClockMs matters only when there is under 900 ms of PCM, where it separates
     * INSUFFICIENT_AUDIO from TOO_SHORT.
     */
    CaptureDecision finishCapture(long wallClockMs) {
        State now = state.get();
        if (now == State.CANCELLED || now == State.TERMINAL) return CaptureDecision.CANCELLED;
        // A failed CAS means another thread moved the state, so the call starts over to read it
        // again.
        if (now == State.RECORDING
                && !state.compareAndSet(State.RECORDING, State.STOP_REQUESTED)) return finishCapture(wallClockMs);
        // A session still in STARTING, or already past STOP_REQUESTED, reports CANCELLED and its
        // state is left unchanged.
        if (state.get() != State.STOP_REQUESTED) return CaptureDecision.CANCELLED;
        // With 1000 ms of PCM this moves to FINALIZING and returns SEND; a lost CAS means a
        // concurrent cancel got there first.
        if (pcmDurationMs() >= 900L) {
            return state.compareAndSet(State.STOP_REQUESTED, State.FINALIZING)
                    ? CaptureDecision.SEND : CaptureDecision.CANCELLED;
        }
        // Short captures go straight to TERMINAL; 500 ms of PCM after 1200 ms of wall clock gives
        // INSUFFICIENT_AUDIO, and after 600 ms it gives TOO_SHORT.
        state.compareAndSet(State.STOP_REQUESTED, State.TERMINAL);
        return wallClockMs >= 900L
                ? CaptureDecision.INSUFFICIENT_AUDIO : CaptureDecision.TOO_SHORT;
    }

    boolean beginSend() { return state.compareAndSet(State.FINALIZING, State.SENDING); }
    boolean finishTerminal() { return state.compareAndSet(State.SENDING, State.TERMINAL); }

    /**
     * Shares the monitor with tryAdmitHttpDispatch, so a failure and an admission cannot
     * interleave; it returns false once dispatch has been admitted.
     */
    synchronized boolean failBeforeDispatch() {
        return !httpDispatchAdmitted && state.compareAndSet(State.SENDING, State.TERMINAL);
    }

    /**
     * Admits at most once, only while in SENDING, and only while this session still matches the
     * caller's current id and scope.
     */
    synchronized boolean tryAdmitHttpDispatch(long currentSessionId,
            WechatMediaCache.Scope currentScope) {
        if (httpDispatchAdmitted || state.get() != State.SENDING
                || id != currentSessionId || !scope.sameAs(currentScope)) return false;
        httpDispatchAdmitted = true;
        return true;
    }

    synchronized boolean hasRemoteSideEffectPossible() { return httpDispatchAdmitted; }

    /**
     * Applies only after admission and moves any non-final state to UNKNOWN; it returns false if
     * the state changed concurrently.
     */
    synchronized boolean markDispatchUnknown() {
        if (!httpDispatchAdmitted) return false;
        State now = state.get();
        if (now == State.UNKNOWN || now == State.REJECTED || now == State.TERMINAL) return false;
        return state.compareAndSet(now, State.UNKNOWN);
    }

    synchronized boolean finishDefinitiveRejection() {
        return httpDispatchAdmitted && state.compareAndSet(State.SENDING, State.REJECTED);
    }

    /**
     * Any contract outcome other than ACCEPTED or REJECTED, including null, maps to UNKNOWN.
     */
    static DeliveryOutcome classifyDelivery(boolean accepted, boolean definitive, String status,
            String contract, String responseClientMessageId, String expectedClientMessageId) {
        SilkDeliveryContract.Outcome outcome = SilkDeliveryContract.classify(accepted, definitive, status,
                contract, responseClientMessageId, expectedClientMessageId);
        if (outcome == SilkDeliveryContract.Outcome.ACCEPTED) return DeliveryOutcome.ACCEPTED;
        if (outcome == SilkDeliveryContract.Outcome.REJECTED) return DeliveryOutcome.DEFINITIVE_REJECTION;
        return DeliveryOutcome.UNKNOWN;
    }

    /**
     * Once dispatch has been admitted, a cancel makes a single CAS attempt to reach UNKNOWN;
     * otherwise it loops until it reaches CANCELLED.
     */
    synchronized boolean cancel() {
        for (;;) {
            State now = state.get();
            if (now == State.CANCELLED || now == State.REJECTED
                    || now == State.UNKNOWN || now == State.TERMINAL) return false;
            if (httpDispatchAdmitted) return state.compareAndSet(now, State.UNKNOWN);
            if (state.compareAndSet(now, State.CANCELLED)) return true;
        }
    }

    boolean isCancelled() { return state.get() == State.CANCELLED; }
    boolean isUnknown() { return state.get() == State.UNKNOWN; }
    boolean isDefinitivelyRejected() { return state.get() == State.REJECTED; }
    /**
     * These are the same four states that cancel refuses to leave.
     */
    boolean isTerminal() {
        State now = state.get();
        return now == State.CANCELLED || now == State.REJECTED
                || now == State.UNKNOWN || now == State.TERMINAL;
    }
}
