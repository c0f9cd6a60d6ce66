/*
 * Creates threads through an injected factory. It returns null instead when the task is null, or,
 * for authenticated work, when the AuthSnapshot is null; nothing here starts the thread.
 */
package com.sellalor.wekuaichatnative;

final class AsyncTaskAdmission {
    interface ThreadFactory { Thread create(Runnable task); }
    private final ThreadFactory factory;

    AsyncTaskAdmission(ThreadFactory factory) {
        if (factory == null) throw new IllegalArgumentException("factory");
        this.factory = factory;
    }

    Thread generic(Runnable task) {
        return task == null ? null : factory.create(task);
    }

    Thread authenticated(AuthSnapshot snapshot, Runnable task) {
        return snapshot == null || task == null ? null : factory.create(task);
    }
}
