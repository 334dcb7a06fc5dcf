/*
 * A Koin definition function that wraps a WebViewAssetLoader, resolved from the scope under
 * WebFileLoaderQualifier, in a new AssetWebViewClient.
 */
package com.braviria.internal

import androidx.webkit.WebViewAssetLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope

internal object WebViewAssetLoaderFactory : (Scope, ParametersHolder) -> AssetWebViewClient {

    override fun invoke(scope: Scope, parameters: ParametersHolder): AssetWebViewClient {
        // The domain must be the first parameter, and it is passed unchanged to the loader's
        // definition.
        val domain = parameters.component1<String>()
        val loader = scope.get<WebViewAssetLoader>(qualifier = WebFileLoaderQualifier, parameters = {
            parametersOf(domain)
        })
        return AssetWebViewClient(loader)
    }
}
