/*
 * A player event fixed to the JS script type, carrying no data.
 */
package com.braviria.internal

internal class JsSourceConfig : PlayerEvent(ScriptType.JS)
