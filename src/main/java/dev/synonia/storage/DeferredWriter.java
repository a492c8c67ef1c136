/*
 * Coalesces file writes so only the latest submitted content reaches disk. submit stamps each
 * content with a rising sequence and puts it in a single pending slot, replacing any unwritten
 * one. schedule hands at most one drain at a time to the executor. write, under the object lock,
 * skips any snapshot no newer than the last one saved.
 */
package dev.synonia.storage;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Moves routine YAML writes off the hot path; a newer snapshot is never overwritten
 * by an older one.
 */
public final class DeferredWriter {

    private record Snapshot(long sequence, String content) {
    }

    private final File file;
    private final Logger logger;
    private final Executor executor;
    private final AtomicReference<Snapshot> pending = new AtomicReference<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final AtomicLong sequence = new AtomicLong();
    private long written;

    public DeferredWriter(File file, Logger logger, Executor executor) {
        this.file = file;
        this.logger = logger;
        // A null executor runs drains inline on the submitting thread.
        this.executor = executor == null ? Runnable::run : executor;
    }

    public void submit(String content) {
        pending.set(new Snapshot(sequence.incrementAndGet(), content));
        schedule();
    }

    private void schedule() {
        if (!scheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.execute(this::drain);
        } catch (RuntimeException rejected) {
            // If the executor rejects the task, draining here keeps the snapshot from being
            // stranded with scheduled stuck at true.
            drain();
        }
    }

    private void drain() {
        try {
            Snapshot snapshot;
            while ((snapshot = pending.getAndSet(null)) != null) {
                write(snapshot);
            }
        } finally {
            scheduled.set(false);
            // Re-checking after clearing the flag catches a submit whose compareAndSet failed
            // while this drain was finishing.
            if (pending.get() != null) {
                schedule();
            }
        }
    }

    /** Write any snapshot still waiting, regardless of whether the worker is idle. */
    public void flush() {
        Snapshot snapshot = pending.getAndSet(null);
        if (snapshot != null) {
            write(snapshot);
        }
    }

    private synchronized void write(Snapshot snapshot) {
        // When flush and drain race, a late older snapshot is dropped; after sequence 5 is saved,
        // 4 is skipped.
        if (snapshot.sequence() <= written) {
            return;
        }
        try {
            YamlFiles.write(snapshot.content(), file);
            written = snapshot.sequence();
        } catch (IOException e) {
            logger.warning("Could not save " + file.getName() + ": " + e.getMessage());
        }
    }
}
