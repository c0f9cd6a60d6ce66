/*
 * Turns an untyped value into a positive account number no larger than MAX_SAFE_JS_INTEGER, and
 * returns 0 for anything it rejects, so 0 is the single "no account" result.
 */
package com.sellalor.wekuaichatnative;

final class AccountIdentity {
    /**
     * 2^53 − 1, the largest integer a JavaScript number holds exactly.
     */
    static final long MAX_SAFE_JS_INTEGER = 9_007_199_254_740_991L;

    static long canonicalLong(Object value) {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            long parsed = ((Number) value).longValue();
            return parsed > 0L && parsed <= MAX_SAFE_JS_INTEGER ? parsed : 0L;
        }
        if (!(value instanceof String)) return 0L;
        String text = (String) value;
        // Only plain decimal passes: "007", "+5" and "-5" give 0, and a digit run too long for a
        // long makes parseLong throw, which also gives 0.
        if (!text.matches("[1-9][0-9]*")) return 0L;
        try {
            long parsed = Long.parseLong(text);
            return parsed <= MAX_SAFE_JS_INTEGER ? parsed : 0L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }
}
