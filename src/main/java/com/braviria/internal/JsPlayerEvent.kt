/*
 * A player event whose source is always the JS script type.
 */
package com.braviria.internal

internal class JsPlayerEvent : PlayerEvent(ScriptType.JS)
