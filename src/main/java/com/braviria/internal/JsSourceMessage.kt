/*
 * A player event whose source is the JS script type.
 */
package com.braviria.internal

internal class JsSourceMessage : PlayerEvent(ScriptType.JS)
