/*
 * Runs a task and turns an OutOfMemoryError into a false return. It first calls disableAuthority
 * only when current is present and reports true; other exceptions propagate.
 */
package com.sellalor.wekuaichatnative;

import java.util.function.BooleanSupplier;

final class AsyncFailureFence {
    private AsyncFailureFence() {
    }

    static boolean run(Runnable task, BooleanSupplier current, Runnable disableAuthority) {
        try {
            task.run();
            return true;
        } catch (OutOfMemoryError error) {
            if (current != null && current.getAsBoolean() && disableAuthority != null) {
                disableAuthority.run();
            }
            return false;
        }
    }
}
