/*
 * JS-type player event carrying the new orientation.
 */
package com.braviria.internal

internal class OrientationEvent(
    val orientation: Orientation,
) : PlayerEvent(ScriptType.JS)
