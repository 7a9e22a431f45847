/*
 * Exposes one shared instance whose newThreadPool builds a fresh ThreadPoolExecutor on each call.
 * Each pool has a bounded queue, threads from a plain factory and a policy that silently drops
 * rejected tasks. The provider keeps no reference to the pools it returns, so each caller owns and
 * must shut down its own.
 */
package com.miberen.mapapp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolProvider {

    /**
     * The only instance, because the constructor is private and the class is final.
     */
    public static final ThreadPoolProvider instance = new ThreadPoolProvider();

    private ThreadPoolProvider() {
    }

    /**
     * Builds an unnamed thread, which gets a default name and inherits its daemon status and
     * priority from whichever thread triggers its creation inside the pool.
     */
    private static Thread createThread(Runnable r) {
        return new Thread(r);
    }

    /**
     * threadCount is the core size, capacity is both the maximum pool size and the queue bound,
     * and aliveTime is in seconds. With 2 and 4, tasks 1–2 start core threads, 3–6 wait in the
     * queue, 7–8 start extra threads, and a 9th task is discarded without an exception while all
     * of those are busy. The constructors throw IllegalArgumentException if capacity is zero or
     * below, capacity is less than threadCount, or aliveTime is negative.
     */
    public final ThreadPoolExecutor newThreadPool(int threadCount, int capacity, long aliveTime) {
        return new ThreadPoolExecutor(threadCount, capacity, aliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue(capacity),
                ThreadPoolProvider::createThread,
                new ThreadPoolExecutor.DiscardPolicy());
    }
}
