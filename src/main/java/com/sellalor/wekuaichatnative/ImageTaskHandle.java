/*
 * Tracks the resources of one image load so that another thread can stop it. The bind methods
 * register a connection, stream or future. If cancellation has already happened, a connection is
 * disconnected, a stream is closed and an IOException is thrown, and a future is cancelled. cancel
 * takes the bound resources under the lock, then interrupts the future and releases them outside
 * it.
 */
package com.sellalor.wekuaichatnative;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

final class ImageTaskHandle {
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private HttpURLConnection connection;
    private InputStream stream;
    private Future<?> future;

    synchronized boolean isCancelled() {
        return cancelled.get();
    }

    synchronized void bindConnection(HttpURLConnection value) {
        if (cancelled.get()) {
            if (value != null) value.disconnect();
            return;
        }
        connection = value;
    }

    synchronized void bindStream(InputStream value) throws IOException {
        if (cancelled.get()) {
            if (value != null) value.close();
            throw new IOException("图片任务已取消");
        }
        stream = value;
    }

    /**
     * Clears the field only when it still holds this same stream, so a stream bound later is not
     * dropped.
     */
    synchronized void clearStream(InputStream value) {
        if (stream == value) stream = null;
    }

    synchronized void bindFuture(Future<?> value) {
        future = value;
        if (cancelled.get() && value != null) value.cancel(true);
    }

    void cancel() {
        Future<?> interrupt;
        HttpURLConnection bound;
        InputStream open;
        synchronized (this) {
            // Only the first call proceeds. Later calls return without doing anything.
            if (!cancelled.compareAndSet(false, true)) return;
            interrupt = future;
            future = null;
            bound = connection;
            connection = null;
            open = stream;
            stream = null;
        }
        // Passing true interrupts the task's thread if it is running.
        if (interrupt != null) interrupt.cancel(true);
        // Disconnecting ends a read blocked on a stalled connection. It runs on its own thread,
        // because cancel comes from the UI thread and releasing a connection can wait on its read.
        if (bound != null || open != null) new Thread(() -> {
            if (bound != null) bound.disconnect();
            if (open != null) {
                try {
                    open.close();
                } catch (IOException ignored) {
                    // Cancellation is already the outcome.
                }
            }
        }).start();
    }
}
