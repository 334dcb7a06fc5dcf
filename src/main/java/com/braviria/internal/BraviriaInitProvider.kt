/*
 * Uses a content provider, which Android creates at app startup before any activity, only as a
 * hook to start the lifecycle watcher; the data methods are stubs that return null or zero.
 */
package com.braviria.internal

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

internal class BraviriaInitProvider: ContentProvider() {
    override fun onCreate(): Boolean {
        // Starting succeeds only when the context is the Application itself; otherwise a warning
        // is logged and onCreate reports false.
        return (context as? Application)?.let { LifecycleWatcher.start(it) }
            ?: run {
                Log.w("Braviria", "Starting lifecycle watcher was failed, cause application is null.")
                false
            }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
