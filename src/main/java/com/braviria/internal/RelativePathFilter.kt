/*
 * Accepts "img/a.png" but rejects "/img/a.png" and empty strings.
 */
package com.braviria.internal

internal object RelativePathFilter : (String) -> Boolean {
    override fun invoke(str: String) = str.isNotEmpty() && !str.startsWith("/")
}
