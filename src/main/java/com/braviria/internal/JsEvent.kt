package com.braviria.internal

/**
 * Event that always comes from the JS side.
 */
class JsEvent(
    val enabled: Boolean
) : PlayerEvent(source = ScriptType.JS)
