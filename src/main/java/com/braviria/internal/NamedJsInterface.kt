package com.braviria.internal

import android.webkit.JavascriptInterface

/**
 * Subclasses exposed to JavaScript report the given name from toString instead of the default
 * class name and hash.
 */
internal abstract class NamedJsInterface(val className: String) {

    /** Returns only the given class name; also callable from JavaScript. */
    @JavascriptInterface
    override fun toString(): String {
        return className
    }
}
