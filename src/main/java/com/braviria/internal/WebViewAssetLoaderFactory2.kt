/*
 * A Koin factory that builds a WebViewAssetLoader serving files from a named folder under the
 * qualified files directory. The folder name arrives as the first injected parameter. The context
 * and the files directory are resolved from the scope.
 */
package com.braviria.internal

import android.content.Context

import androidx.webkit.WebViewAssetLoader

import java.io.File

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WebViewAssetLoaderFactory2 : (Scope, ParametersHolder) -> WebViewAssetLoader {

    override fun invoke(scope: Scope, parameters: ParametersHolder): WebViewAssetLoader {
        // Takes the first injected parameter as the folder name.
        val (dirName: String) = parameters
        val context: Context = scope.get()
        val filesDir: File = scope.get(ApiModule.filesQualifier)
        val assetsDir = File(filesDir, dirName)

        // The path prefix is the folder's canonical path plus a trailing separator, for example
        // /data/app/files/ads/. A request path under that prefix is served from the folder through
        // InternalStoragePathHandler.
        return WebViewAssetLoader.Builder()
            .addPathHandler(
                "${assetsDir.canonicalPath}${File.separator}",
                WebViewAssetLoader.InternalStoragePathHandler(context, assetsDir)
            ).build()
    }
}
