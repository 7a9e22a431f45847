package com.miberen.mapapp

import java.util.concurrent.FutureTask

/**
 * A tile job as submitted to the loader's thread pool; cancelling it also flags the job itself.
 */
class TileTask(val job: TileTask2) : FutureTask<Unit>(job, Unit) {

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        job.cancel()
        return super.cancel(mayInterruptIfRunning)
    }

    override fun toString(): String = job.toString()
}
