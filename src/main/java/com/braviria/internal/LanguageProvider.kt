/*
 * Returns the language code of the JVM default locale.
 */
package com.braviria.internal

import java.util.Locale

internal object LanguageProvider : () -> String {
    override fun invoke() = Locale.getDefault().language
}
