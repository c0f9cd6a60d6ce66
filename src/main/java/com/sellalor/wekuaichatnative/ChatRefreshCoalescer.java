/*
 * Holds one flag that markPending sets and that consumeIfRefresh or takePendingForResume reads and
 * clears, so each mark is reported at most once.
 */
package com.sellalor.wekuaichatnative;

final class ChatRefreshCoalescer {
    private boolean pending;

    synchronized void markPending() {
        pending = true;
    }

    synchronized boolean consumeIfRefresh(ChatHistoryState.RequestKind kind) {
        // Other kinds return false and leave the flag set.
        if (kind != ChatHistoryState.RequestKind.REFRESH) return false;
        boolean result = pending;
        pending = false;
        return result;
    }

    synchronized boolean takePendingForResume() {
        boolean result = pending;
        pending = false;
        return result;
    }

    synchronized void reset() {
        pending = false;
    }
}
