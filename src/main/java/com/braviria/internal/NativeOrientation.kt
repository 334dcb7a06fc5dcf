package com.braviria.internal

/**
 * Native-sourced player event carrying the coarse orientation and exact device rotation.
 */
internal class NativeOrientation internal constructor(
    val orientation: Orientation,
    val exactOrientation: DeviceRotation
) : PlayerEvent(ScriptType.NATIVE)
