/*
 * Supplies the fixed log message logged when caching a session fails.
 */
package com.braviria.internal

internal object SessionCacheErrorMessage : () -> Any? {
    override fun invoke(): Any = "Couldn't cache session."

}
