/*
 * Registers the Koin bindings for assets, resources, file downloads, ad assets and networking,
 * each built by its own factory function.
 */
package com.braviria.internal

import android.content.res.AssetManager
import android.content.res.Resources
import androidx.webkit.WebViewAssetLoader
import io.ktor.client.HttpClient
import org.koin.dsl.bind
import org.koin.dsl.module

internal val AppKoinModule = module {
    factory<AssetManager>(definition = AssetManagerFactory)
    factory<WebViewAssetLoader>(KoinQualifiers.webViewAssetLoader, WebViewAssetLoaderFactory2)
    factory<FileDownloader>(definition = WebFileLoaderFactory)
    factory<Resources>(definition = ResourcesFactory)
    // The bind adds AdsProvider as a second type for this definition, so resolving AdsProvider
    // yields a new AdsAssetSource.
    factory<AdsAssetSource>(definition = AdsAssetSourceFactory) bind AdsProvider::class
    // Unlike the factory entries above, which build a fresh object on each resolution, single
    // makes one shared HttpClient and one RequestExecutor for the whole container.
    single<HttpClient>(definition = HttpClientFactory)
    single<RequestExecutor>(definition = NetworkModule)
}
