/*
 * A JS-typed player event that carries the script's URI string.
 */
package com.braviria.internal

internal class JsContentSource(val uri: String): PlayerEvent(ScriptType.JS)
