package com.bradero.analytics.implementation.util.dispatch;

import com.bradero.analytics.implementation.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A list that is read and changed only by callbacks, which run one at a time, in order, on one
 * background thread. Its items can be saved to and restored from a file.
 */
public class ConcurrentList<T> {

    public interface Callback<T> {
        void run(ConcurrentList<T> out);
    }

    /**
     * finish and cancel wait at most this long, then return with a callback possibly still
     * running.
     */
    private static final long OPERATIONS_WAIT_SECONDS = 10;

    private final File file;
    /**
     * A plain ArrayList; it is safe only because every access runs on the one worker thread.
     */
    private final List<T> list = new ArrayList<T>();
    private final ThreadPoolExecutor executor;
    /**
     * Volatile so the worker sees a cancel set from another thread.
     */
    private volatile boolean cancelled;

    public ConcurrentList(File file) {
        this.file = file;
        // Callbacks dispatched once the list is cancelled or finished are dropped.
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardPolicy());
        // The single worker stops after 30 s idle and is started again for the next callback; the
        // queue is unbounded and keeps callbacks in order.
        executor.allowCoreThreadTimeOut(true);
    }

    public void asyncDispatch(final Callback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked when the callback runs, so callbacks queued before the cancel are
                // skipped too.
                if (cancelled) {
                    return;
                }
                try {
                    callback.run(ConcurrentList.this);
                } catch (RuntimeException e) {
                    // A failing callback is logged and the next one still runs.
                    Log.logException(e, "List operation failed");
                }
            }
        });
    }

    /**
     * The live list, not a copy; use it only inside a callback.
     */
    public List<T> getInternalList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    public void addObject(T object) {
        list.add(object);
    }

    public void addAll(Collection<? extends T> objects) {
        list.addAll(objects);
    }

    public void removeObjects(Collection<? extends T> objects) {
        // removeAll drops every item equal to one given, duplicates included.
        list.removeAll(objects);
    }

    @SuppressWarnings("unchecked")
    public void appendFromStorage() {
        // A missing file is not an error; the list is left as it was.
        if (!file.exists()) {
            return;
        }
        try {
            ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                // Appends to what is already held, so calling this twice adds the items twice.
                list.addAll((List<T>) input.readObject());
            } finally {
                input.close();
            }
        } catch (Exception e) {
            Log.logException(e, "Can't read list from file: %s", file);
        }
    }

    /**
     * Writes the whole list to the file.
     */
    public void synchronize() {
        try {
            ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                // A copy of the list is written; the items must be Serializable, or the write is
                // logged as failed.
                output.writeObject(new ArrayList<T>(list));
            } finally {
                output.close();
            }
        } catch (Exception e) {
            Log.logException(e, "Can't write list to file: %s", file);
        }
    }

    /**
     * Drops the callbacks not yet run and waits for the running one to end.
     */
    public void cancelAllOperations() {
        cancelled = true;
        // Set before the shutdown, so queued callbacks see it and return without running.
        finishAllOperations();
    }

    /**
     * Waits until the callbacks already dispatched have run; later ones are dropped.
     */
    public void finishAllOperations() {
        // After shutdown, new callbacks are discarded; the list cannot be dispatched to again.
        executor.shutdown();
        try {
            executor.awaitTermination(OPERATIONS_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
