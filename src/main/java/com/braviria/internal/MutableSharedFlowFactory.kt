/*
 * Creates a new shared flow that replays the latest value to new collectors and has ten extra
 * buffer slots.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.MutableSharedFlow

internal object MutableSharedFlowFactory : () -> MutableSharedFlow<Any?> {

    override fun invoke(): MutableSharedFlow<Any?> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 10
    )
}
