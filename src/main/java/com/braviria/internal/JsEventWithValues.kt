/*
 * A player event from a script source, with an optional event number and state.
 */
package com.braviria.internal

internal class JsEventWithValues(source: ScriptType = ScriptType.JS, val eventNumber: Int? = null, val eventState: Int? = null) : PlayerEvent(source)
