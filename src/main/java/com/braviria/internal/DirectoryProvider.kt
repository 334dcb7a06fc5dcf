/*
 * Returns the SendingQueue folder inside the app-private braviria directory, creating it and any
 * missing parents when it is absent.
 */
package com.braviria.internal

import android.content.Context

import java.io.File

internal class DirectoryProvider(private val context: Context) : () -> File {

    override fun invoke(): File =
        context.getDir("braviria", Context.MODE_PRIVATE).resolve("SendingQueue").also { directory ->
            if (!directory.exists()) directory.mkdirs()
        }
}
