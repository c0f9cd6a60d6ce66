/*
 * Applies a mutation only if the snapshot is still current. The check and the commit run inside
 * one synchronized block on the shared lock, and commit is skipped when the check fails.
 */
package com.sellalor.wekuaichatnative;

final class AuthCommitGate {
    interface Current { boolean isCurrentLocked(AuthSnapshot snapshot); }
    interface Mutation { boolean commit(); }

    private final Object lock;
    private final Current current;

    AuthCommitGate(Object lock, Current current) {
        this.lock = lock;
        this.current = current;
    }

    boolean commitIfCurrent(AuthSnapshot snapshot, Mutation mutation) {
        if (snapshot == null || mutation == null) return false;
        synchronized (lock) {
            return current.isCurrentLocked(snapshot) && mutation.commit();
        }
    }
}
