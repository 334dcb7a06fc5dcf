/*
 * Declares a PlayerEvent fixed to ScriptType.JS with a null second argument.
 */
package com.braviria.internal

internal class JsSource : PlayerEvent(ScriptType.JS, null)
