/*
 * A one-shot flag where claim returns true to exactly one caller, and isPending reports false from
 * then on.
 */
package com.sellalor.wekuaichatnative;

import java.util.concurrent.atomic.AtomicBoolean;

final class StartupGate {
    private final AtomicBoolean pending = new AtomicBoolean(true);

    boolean claim() { return pending.compareAndSet(true, false); }
    boolean isPending() { return pending.get(); }
}
