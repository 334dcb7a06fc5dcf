/*
 * A player event whose script type defaults to JS, with width and height left null unless given.
 */
package com.braviria.internal

internal class SizedJsSource(
    scriptType: ScriptType = ScriptType.JS,
    val width: Int? = null,
    val height: Int? = null,
) : PlayerEvent(scriptType)
