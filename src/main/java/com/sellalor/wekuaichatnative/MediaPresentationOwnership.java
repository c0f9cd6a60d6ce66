package com.sellalor.wekuaichatnative;

/** Identity-based ownership predicates for media operations and their targets. */
final class MediaPresentationOwnership {
    private MediaPresentationOwnership() { }

    /** True only when the operation is present and both operation and target
     * are the very same instances. */
    static boolean owns(
            Object currentOperation,
            Object terminalOperation,
            Object currentTarget,
            Object terminalTarget) {
        // Uses reference equality, so an equal but distinct operation or target does not count. A
        // null operation never owns, even when all four arguments are null.
        return currentOperation != null
                && currentOperation == terminalOperation
                && currentTarget == terminalTarget;
    }

    /** True when either an operation or a target is still referenced. */
    static boolean hasAnyOwner(Object currentOperation, Object currentTarget) {
        return currentOperation != null || currentTarget != null;
    }
}
