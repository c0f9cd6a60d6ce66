/*
 * Maps the fields of a voice-upload response to ACCEPTED, REJECTED or UNKNOWN through the static
 * classify method, and the private constructor keeps the class from being instantiated.
 */
package com.sellalor.wekuaichatnative;

/**
 * Reads the server's answer to a voice upload. Only an answer that names this contract and the
 * client message id that was sent can be trusted either way; anything else stays UNKNOWN.
 */
final class SilkDeliveryContract {
    enum Outcome { ACCEPTED, REJECTED, UNKNOWN }

    static final String CONTRACT = "silk_voice_delivery_v1";
    static final String STATUS_ACCEPTED = "accepted";
    static final String STATUS_REJECTED = "rejected";

    private SilkDeliveryContract() {
    }

    static Outcome classify(boolean accepted, boolean definitive, String status, String contract,
            String responseClientMessageId, String expectedClientMessageId) {
        // A null or empty expected id never matches, so such calls always end in UNKNOWN.
        boolean sameMessage = expectedClientMessageId != null && !expectedClientMessageId.isEmpty()
                && expectedClientMessageId.equals(responseClientMessageId);
        if (!sameMessage || !CONTRACT.equals(contract)) return Outcome.UNKNOWN;
        if (accepted && STATUS_ACCEPTED.equals(status)) return Outcome.ACCEPTED;
        // Rejection also needs definitive: accepted false, definitive false and status rejected
        // gives UNKNOWN, whereas acceptance ignores definitive, so accepted true with status
        // accepted is ACCEPTED either way.
        if (!accepted && definitive && STATUS_REJECTED.equals(status)) return Outcome.REJECTED;
        return Outcome.UNKNOWN;
    }
}
