/*
 * Runs each request's runnable on a cached thread pool, which reuses idle threads and adds new
 * ones when all are busy.
 */
package com.bradero.analytics.implementation.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs started requests on background threads.
 */
public class HttpRequestManager {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    void execute(Runnable request) {
        executor.execute(request);
    }
}
