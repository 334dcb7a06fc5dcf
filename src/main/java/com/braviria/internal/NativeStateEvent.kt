/*
 * Player event of native script type carrying an enabled flag and an integer code.
 */
package com.braviria.internal

internal class NativeStateEvent(val enabled: Boolean, val code: Int) :
    PlayerEvent(ScriptType.NATIVE)
