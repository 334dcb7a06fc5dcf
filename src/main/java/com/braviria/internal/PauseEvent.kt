/*
 * JS-type player event with no payload, for pausing.
 */
package com.braviria.internal

internal class PauseEvent : PlayerEvent(ScriptType.JS)
