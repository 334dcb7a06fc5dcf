/*
 * Player event that carries an integer error code and is tagged with the NATIVE script type.
 */
package com.braviria.internal

internal class NativeError(val code: Int) : PlayerEvent(ScriptType.NATIVE)
