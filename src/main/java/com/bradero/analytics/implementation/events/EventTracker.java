/*
 * Queues analytics events, keeps them in internal-storage files, and sends them in batches as HTTP
 * POST requests. The constructor merges events that failed in earlier sessions with those in the
 * main data file, trims the queue and tries to start sending. All reads and writes of the queue
 * happen inside eventsList.asyncDispatch callbacks, and queueEvent, enableTracking and restore
 * each end by calling tryScheduleEventsProcessing. That call posts a delayed main-thread task only
 * when tracking is enabled, the queue is non-empty and no batch is in flight, so one batch is
 * outstanding at a time. A batch leaves the queue whether its request succeeds or fails, and a
 * failed batch is appended to the failed-events file for the next construction to reload.
 */
package com.bradero.analytics.implementation.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.EventEntry;
import com.bradero.analytics.implementation.BradeRoAnalyticsImpl;
import com.bradero.analytics.implementation.ServerAPI;
import com.bradero.analytics.implementation.Vars;
import com.bradero.analytics.implementation.network.HttpRequest;
import com.bradero.analytics.implementation.network.HttpRequestListener;
import com.bradero.analytics.implementation.network.URLRequest;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.FileUtils;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.dispatch.ConcurrentList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EventTracker {

    /**
     * File names under internal storage: the main file backs the ConcurrentList, and the failed
     * file holds batches whose request failed until the next constructor reads and deletes it.
     */
    private static final String DATA_FILE_PATH = "gh-events";
    private static final String FAILED_DATA_FILE_PATH = "gh-failed-events";
    /**
     * Written as the first byte of every block by writeEvents; readEvents throws on any other
     * value, so changing it makes previously saved files unreadable and readEvents(File) then
     * returns null.
     */
    private static final byte SERIALIZATION_VERSION = 1;
    /**
     * Set by stop or finish and read only by the delayed task in
     * scheduleEventsProcessingWithDelay, which then dispatches no batch.
     */
    private boolean isStopped;

    /**
     * Weak so the tracker does not keep the Context alive; trackEvents fails the batch once it has
     * been collected.
     */
    private WeakReference<Context> contextRef;

    // processing events
    private boolean isTrackingEnabled;
    /**
     * True from the moment a batch is scheduled until didFinishProcessingEvents runs or the
     * delayed task finds the queue empty; tryScheduleEventsProcessing refuses to schedule while it
     * is set.
     */
    private boolean isTrackingInProgress;
    /**
     * The batch being sent; the asserts expect it empty when a batch starts and non-empty when one
     * finishes.
     */
    private List<EventEntry> trackingEvents;

    // data storage
    private File eventsDataPath;
    private File failedEventsDataPath;

    // unprocessed events
    private ConcurrentList<EventEntry> eventsList;

    /**
     * Throws NullPointerException at once on a null context, while loading the saved events
     * happens later in the dispatched callback.
     */
    public EventTracker(Context context) {
        if (context == null) {
            throw new NullPointerException("'context' is null");
        }
        contextRef = new WeakReference<Context>(context);
        // initialize data storage objects
        eventsDataPath = FileUtils.internalStorageFile(context, DATA_FILE_PATH);
        failedEventsDataPath = FileUtils.internalStorageFile(context, FAILED_DATA_FILE_PATH);
        // initialize list for unprocessed events
        eventsList = new ConcurrentList<EventEntry>(eventsDataPath);
        // create buffer for processed events
        trackingEvents = new ArrayList<EventEntry>();
        // load failed events and unprocessed events
        eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
            @Override
            public void run(ConcurrentList<EventEntry> out) {
                // restore events which failed to track on previous sessions
                if (failedEventsDataPath.exists()) {
                    // A null result (read error) still leads to the file being deleted below, so
                    // an unreadable failed-events file is discarded.
                    List<EventEntry> failedEvents = readEvents(failedEventsDataPath);
                    if ((failedEvents != null) && (failedEvents.size() > 0)) {
                        out.addAll(failedEvents);
                    }
                    // Deleting after merging keeps the same failed events from being added a
                    // second time on the next construction; they are now part of out.
                    if (!failedEventsDataPath.delete()) {
                        Log.e(9, "Can't delete failed data file: %s", failedEventsDataPath);
                    }
                }
                // restore unprocessed events and adjust events cache
                out.appendFromStorage();
                // Limits are applied to the merged list, so restored failed events count toward
                // the size and age limits too.
                adjustCache(out);
                out.synchronize();
                // update events tracking
                Debug.assertFalse(isTrackingInProgress);
                tryScheduleEventsProcessing();
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------
    // region: Private Methods
    // ----------------------------------------------------------------------------------------------------

    private boolean adjustCache(ConcurrentList<EventEntry> out) {
        // Applies both configured limits in place on the backing list and reports whether anything
        // was removed, which restore uses to skip synchronize when nothing changed; a limit of
        // zero or less disables that check.
        boolean adjusted = false;
        List<EventEntry> list = out.getInternalList();
        // adjust the number of unprocessed events
        int trackQueueSize = Vars.trackQueueSize().getIntValue();
        if (trackQueueSize > 0) {
            adjusted |= trimToSize(list, trackQueueSize);
        }
        // adjust the age of unprocessed events
        long trackQueueAge = (long)(Vars.trackQueueAge().getFloatValue() * 1000.0f);
        if (trackQueueAge > 0) {
            adjusted |= removeItemsOlderThanAge(list, trackQueueAge);
        }
        return adjusted;
    }

    /**
     * Opens the file in append mode, so each call adds a new version-prefixed block after any
     * earlier ones; returns false if either writing or closing throws.
     */
    private boolean appendEvents(List<EventEntry> events, File path) {
        boolean result = true;
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path, true)));
            writeEvents(output, events);
        }
        catch (Exception e) {
            Log.logException(e, "Can't save items to file: %s", path);
            result = false;
        }
        finally {
            try {
                if (output != null) {
                    output.close();
                }
            }
            catch (Exception e) {
                Log.logException(e, "Can't save items to file: %s", path);
                result = false;
            }
        }
        return result;
    }

    /**
     * Static, so it deletes both files without touching the list of any live tracker; delete
     * results are ignored, so missing files are not an error.
     */
    public static void clearCache(Context context) {
        File events = FileUtils.internalStorageFile(context, DATA_FILE_PATH);
        File failedEvents = FileUtils.internalStorageFile(context, FAILED_DATA_FILE_PATH);
        events.delete();
        failedEvents.delete();
    }

    /**
     * Sends a copy of the queue; the entries stay in the queue until
     * requestDidFinishTrackingEvents or requestDidFailTrackingEvents removes them.
     */
    private void processEventsList(ConcurrentList<EventEntry> out) {
        Debug.assertTrue(isTrackingInProgress);
        Debug.assertTrue(trackingEvents.isEmpty());
        Debug.assertion(out.size() > 0);
        // copy internal list to buffer
        trackingEvents.clear();
        // Copying here means events queued while the request is in flight are not part of this
        // batch and are not removed when it ends.
        trackingEvents.addAll(out.getInternalList());
        // dispatch debug event
        Debug.dispatchDebugEvent("events_tracking", "events", Debug.debugCopyList(trackingEvents));
        // track events
        trackEvents(trackingEvents);
    }

    /**
     * Reads back what appendEvents wrote: repeated blocks of version byte, short count, then count
     * entries, until available() reports nothing left. Example: appends of 3 and then 2 events
     * give blocks (1, 3, e, e, e)(1, 2, e, e), which read as one list of 5.
     */
    private List<EventEntry> readEvents(DataInputStream input) throws IOException, ClassNotFoundException {
        // read serialized data
        List<EventEntry> events = new ArrayList<EventEntry>();
        while (input.available() > 0) {
            // serialization version
            byte version = input.readByte();
            if (version != SERIALIZATION_VERSION) {
                throw new IOException("Unexpected serialization version: " + version);
            }
            // events
            short count = input.readShort();
            for (int i = 0 ; i < count ; ++i) {
                events.add(EventEntry.readEvent(input));
            }
        }
        return events;
    }

    /**
     * Returns null when the file is missing, when any read fails or when closing fails; a partial
     * read is never returned, since events is only assigned after the whole stream is read.
     */
    private List<EventEntry> readEvents(File path) {
        List<EventEntry> events = null;
        if (path.exists()) {
            DataInputStream input = null;
            try {
                input = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
                events = readEvents(input);
            }
            catch (Exception e) {
                Log.logException(e, "Can't load events from file: %s", path);
            }
            finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                }
                catch (Exception e) {
                    Log.logException(e, "Can't load events from file: %s", path);
                    events = null;
                }
            }
        }
        return events;
    }

    private boolean removeItemsOlderThanAge(List<EventEntry> list, long age) {
        boolean itemsRemoved = false;
        // Walks from the end so removing index i does not shift entries not yet visited.
        for (int i = list.size() - 1 ; i >= 0 ; --i) {
            EventEntry entry = list.get(i);
            long entryAge = entry.getAge();
            if (entryAge > age) {
                list.remove(i);
                itemsRemoved = true;
                Log.d(9, "Removed item with age %d: %s", entryAge, entry);
            }
        }
        return itemsRemoved;
    }

    /**
     * Failed batches go to a separate file instead of back into the queue, so they are not retried
     * in this session; the constructor merges them back on the next construction.
     */
    private void saveFailedEvents(List<EventEntry> events) {
        Debug.assertNotNull(failedEventsDataPath, "failedEventsDataPath");
        Debug.assertNotNull(events, "events");
        if ((failedEventsDataPath != null) && (events != null)) {
            appendEvents(events, failedEventsDataPath);
        }
    }

    /**
     * The flag is set before the delay starts, so calls to tryScheduleEventsProcessing during the
     * wait do not post a second task. The delay is in seconds: 2.5 gives a 2500 ms post on the
     * main looper, after which the task returns to asyncDispatch to read the queue.
     */
    private void scheduleEventsProcessingWithDelay(float delay) {
        Debug.dispatchDebugEvent("schedule_events_tracking", "delay", delay);
        Log.d(9, "Schedule event tracking with delay: %f", delay);
        Debug.assertFalse(isTrackingInProgress);
        isTrackingInProgress = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isStopped) {
                    eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
                        @Override
                        public void run(ConcurrentList<EventEntry> out) {
                            // If the queue was emptied during the delay, the flag is cleared and
                            // nothing is rescheduled until the next trigger.
                            if (out.size() > 0) {
                                processEventsList(out);
                            } else {
                                isTrackingInProgress = false;
                            }
                        }
                    });
                } else {
                    Log.w(9, "Tried to track events after queue was stopped");
                }
            }
        }, (long)(delay * 1000.0f));
    }

    /**
     * Removes from the front, keeping the newest maxSize entries: with 105 entries and a maximum
     * of 100, indices 0 to 4 are cleared.
     */
    private boolean trimToSize(List<EventEntry> list, int maxSize) {
        final int itemsToRemove = list.size() - maxSize;
        boolean itemsRemoved = false;
        if (itemsToRemove > 0) {
            list.subList(0, itemsToRemove).clear();
            itemsRemoved = true;
        }
        return itemsRemoved;
    }

    /**
     * All three conditions are required: something to send, no batch in flight, and tracking
     * already enabled by enableTracking.
     */
    private boolean tryScheduleEventsProcessing() {
        boolean eventsScheduled = false;
        if ((eventsList.size() > 0) && !isTrackingInProgress && isTrackingEnabled) {
            scheduleEventsProcessingWithDelay(Vars.trackDelay().getFloatValue());
            eventsScheduled = true;
        }
        return eventsScheduled;
    }

    /**
     * Writes one block header with the event count as a short, then each entry in list order.
     */
    private void writeEvents(DataOutput output, List<EventEntry> events) throws IOException {
        // serialization version
        output.writeByte(SERIALIZATION_VERSION);
        // events
        output.writeShort(events.size());
        for (EventEntry event : events) {
            event.write(output);
        }
    }

    // endregion ----------------------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------------------
    // region: Protected Methods
    // ----------------------------------------------------------------------------------------------------

    protected void didFinishProcessingEvents(ConcurrentList<EventEntry> out, List<EventEntry> events) {
        Debug.assertFalse(trackingEvents.isEmpty());
        trackingEvents.clear();
        adjustCache(out);
        out.synchronize();
        isTrackingInProgress = false;
        tryScheduleEventsProcessing();
    }

    protected void requestDidFailTrackingEvents(final List<EventEntry> events) {
        eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
            @Override
            public void run(ConcurrentList<EventEntry> out) {
                // Removes only the sent entries; events queued during the request stay.
                out.removeObjects(events);
                Debug.dispatchDebugEvent("failed_events_tracking", "events",
                        Debug.debugCopyList(out.getInternalList()), "failed_events", events);
                // Must run before didFinishProcessingEvents, which clears trackingEvents, the same
                // list object that processEventsList passed on here as events.
                saveFailedEvents(events);
                Log.d(9, "Remove failed events (total: %d)", out.size());
                didFinishProcessingEvents(out, events);
            }
        });
    }

    protected void requestDidFinishTrackingEvents(final List<EventEntry> events) {
        eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
            @Override
            public void run(ConcurrentList<EventEntry> out) {
                out.removeObjects(events);
                Debug.dispatchDebugEvent("finished_events_tracking", "events",
                    Debug.debugCopyList(out.getInternalList()), "tracked_events", events);
                Log.d(9, "Remove tracked events (total: %d)", out.size());
                didFinishProcessingEvents(out, events);
            }
        });
    }

    /**
     * Every early exit goes through requestDidFailTrackingEvents, so the batch still ends up in
     * the failed file and the in-flight flag is cleared; otherwise the listener decides, with
     * cancel and failure handled as failure and onFinish as success.
     */
    protected void trackEvents(final List<EventEntry> events) {
        Debug.assertNotNull(events, "events");
        Debug.assertFalse(BradeRoAnalytics.isNull());
        // check for API instance
        BradeRoAnalyticsImpl gh = BradeRoAnalyticsImpl.getInstance();
        if (gh == null) {
            Log.logCrit("Can't track events: BradeRoAnalytics instance is null");
            requestDidFailTrackingEvents(events);
            return;
        }
        // check if context is lost
        Context context = getContext();
        if (context == null) {
            Log.logCrit("Can't track events: context is lost");
            requestDidFailTrackingEvents(events);
            return;
        }
        // check URL request
        URLRequest urlRequest = ServerAPI.trackingRequest(context, events);
        Debug.assertNotNull(urlRequest, "urlRequest");
        if (urlRequest == null) {
            Log.logCrit("Can't track events: tracking request is null");
            requestDidFailTrackingEvents(events);
            return;
        }
        // prepare HTTP request from URL request
        HttpRequest httpRequest = new HttpRequest(urlRequest.getAbsoluteURL());
        httpRequest.setMethodPost();
        httpRequest.setHttpBody(urlRequest.getHTTPBody());
        // set request listener
        httpRequest.setListener(new HttpRequestListener<HttpRequest>() {
            @Override
            public void onCancel(HttpRequest request) {
                requestDidFailTrackingEvents(events);
            }

            @Override
            public void onFailure(HttpRequest request, int error, String info) {
                Log.e(9, "Fail to track events: %s", info);
                requestDidFailTrackingEvents(events);
            }

            @Override
            public void onFinish(HttpRequest request) {
                requestDidFinishTrackingEvents(events);
            }
        });
        // start the request
        httpRequest.setManager(gh.getRequestManager());
        httpRequest.start();
    }

    // endregion ----------------------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------------------
    // region: Public Methods
    // ----------------------------------------------------------------------------------------------------

    public void enableTracking() {
        eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
            @Override
            public void run(ConcurrentList<EventEntry> out) {
                if (!isTrackingEnabled) {
                    isTrackingEnabled = true;
                    tryScheduleEventsProcessing();
                }
            }
        });
    }

    public Context getContext() {
        return contextRef.get();
    }

    /**
     * The null check throws synchronously, while adding, trimming and synchronizing happen later
     * in the callback. With a size limit of 100 and 100 queued, the new event is appended at the
     * end and the oldest one is trimmed.
     */
    public void queueEvent(final EventEntry event) {
        if (event == null) {
            throw new NullPointerException("'event' is null");
        }
        eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
            @Override
            public void run(ConcurrentList<EventEntry> out) {
                // update events cache
                out.addObject(event);
                adjustCache(out);
                out.synchronize();
                // dispatch debug event
                Debug.dispatchDebugEvent("queue_event",
                        "event", event, "events", Debug.debugCopyList(out.getInternalList()));
                // log event queueing
                Log.d(9, "Added unprocessed event (total: %d): %s", out.size(), event);
                // update events tracking
                tryScheduleEventsProcessing();
            }
        });
    }

    /**
     * Reapplies the limits, since entries may have exceeded the age limit since the last check,
     * and resumes scheduling; synchronize runs only when something was removed.
     */
    public void restore() {
        eventsList.asyncDispatch(new ConcurrentList.Callback<EventEntry>() {
            @Override
            public void run(ConcurrentList<EventEntry> out) {
                if (adjustCache(out)) {
                    out.synchronize();
                }
                tryScheduleEventsProcessing();
            }
        });
    }

    /**
     * Pending dispatched operations are cancelled, so an event passed to queueEvent whose callback
     * has not yet run is not added.
     */
    public void stop() {
        eventsList.cancelAllOperations();
        isStopped = true;
    }

    /**
     * Like stop, but the queued operations run first, so the events logged just before are saved.
     */
    public void finish() {
        eventsList.finishAllOperations();
        isStopped = true;
    }

    // endregion ----------------------------------------------------------------------------------------------------
}
