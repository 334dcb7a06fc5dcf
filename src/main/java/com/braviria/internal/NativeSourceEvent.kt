/*
 * Player event with no payload whose source is always native.
 */
package com.braviria.internal

internal class NativeSourceEvent : PlayerEvent(source = ScriptType.NATIVE)
