/*
 * Player event from the JS source that carries an enabled flag.
 */
package com.braviria.internal

internal class JsEvent(
    val enabled: Boolean
) : PlayerEvent(source = ScriptType.JS)
