/*
 * Returns a fixed message saying that the queue is empty right now.
 */
package com.braviria.internal

internal object EmptyQueueMessage : Function0<String> {

    override fun invoke(): String {
        return "Queue is empty right now."
    }
}
