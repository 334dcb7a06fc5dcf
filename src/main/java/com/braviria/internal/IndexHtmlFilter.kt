/*
 * Accepts only files named exactly index.html, whatever their directory.
 */
package com.braviria.internal

import java.io.File

internal object IndexHtmlFilter : (File, String) -> Boolean {
  override fun invoke(directory: File, name: String): Boolean = name == "index.html"
}
