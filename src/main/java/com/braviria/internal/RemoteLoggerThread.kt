/*
 * A thread that runs the job in a loop until stopped. The first pass waits up to three delay units
 * before running it, and every pass then waits up to three units again; a signal on the condition
 * ends a wait early.
 */
package com.braviria.internal

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class RemoteLoggerThread(job: Runnable, private val delayUnit: TimeUnit) : Thread(
    job,
    "RemoteLoggerScheduler"
) {

    private val startDelay = 3L
    private val loopDelay = 3L

    val stopped = AtomicBoolean(false)
    val awaiting = AtomicBoolean(false)
    val lock = ReentrantLock()
    val condition = lock.newCondition()


    override fun run() {
        while (!stopped.get()) {
            lock.withLock {
                try {
                    // compareAndSet makes the start delay apply only on the first pass.
                    if (awaiting.compareAndSet(false, true)) {
                        condition.await(startDelay, delayUnit)
                    }
                    super.run()
                    condition.await(loopDelay, delayUnit)
                } catch (ex: InterruptedException) {
                    // An interrupt still runs the job once before the stopped flag is checked
                    // again.
                    super.run()
                }
            }
        }
    }
}
