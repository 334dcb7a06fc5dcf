/*
 * Native-sourced player event carrying a URL as an android Uri.
 */
package com.braviria.internal

import android.net.Uri

internal class NativeUrlEvent(
    val url: Uri
) : PlayerEvent(source = ScriptType.NATIVE)
