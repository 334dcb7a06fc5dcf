/*
 * Declares the SDK's Koin qualifiers and main module, plus small function objects that serve as
 * Koin definitions or module declarations. Several qualifiers are aliases of one StringQualifier,
 * so a lookup by either name finds the same definition. The scope-based factories resolve their
 * dependencies from the Koin scope when they build. Those dependencies must therefore be declared
 * in the same Koin.
 */
package com.braviria.internal

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import androidx.webkit.WebViewAssetLoader
import com.braviria.BraviriaConfig
import org.koin.core.definition.BeanDefinition
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.instance.InstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * The SDK's Koin qualifiers and its main module.
 */
internal object ApiModule {
    /** The app's files folder. */
    val fileQualifier = StringQualifier("aptFilesDir")
    /**
     * An alias of fileQualifier; both resolve the same definition.
     */
    val filesQualifier: StringQualifier get() = fileQualifier

    /** The SDK's preferences; the qualifier's value is the file name. */
    val prefsQualifier = StringQualifier("braviria")
    /**
     * qualifier and sessionManagerQualifier both return prefsQualifier, so anything injected under
     * them reads the same preferences file.
     */
    val qualifier: StringQualifier get() = prefsQualifier
    val sessionManagerQualifier: StringQualifier get() = prefsQualifier

    /** The app's default preferences, where consent tools keep the IAB strings. */
    val gdprCheckerQualifier = StringQualifier("aptDefaultPreferences")

    val lazyQualifier = StringQualifier("aptLazyFilesDir")

    /**
     * single keeps one AdInfoHolder per Koin instance; each factory builds a new object on every
     * get.
     */
    val apiModule: Module = module {
        AppModule(this)
        includes(AppKoinModule)
        single { AdInfoHolder() }
        factory(gdprCheckerQualifier, definition = ContextLazyFactory2)
        factory { ContextFactory2(this, it) }
        factory { MrgsUsersAdsInjection() }
        // get() resolves the BraviriaParams that CoppaAdsInjection's constructor takes, so
        // BraviriaParams must be declared in this Koin.
        factory { CoppaAdsInjection(get()) }
        // The asset loader is always given AdInfoHolder.ADS_DIR as its parameter.
        factory<WebViewAssetLoader> { WebViewAssetLoaderFactory2(this, parametersOf(AdInfoHolder.ADS_DIR)) }
        // The bridges come in this order; JsBridge is resolved from Koin, while the other two are
        // new on each resolution.
        factory<List<WebViewBridge>>(QualifierNames.WEB_VIEW_BRIDGES) { listOf(get<JsBridge>(), VideoJsBridge(), AptEventBridge()) }
    }
}

internal object KoinQualifiers {
    val webViewAssetLoader: StringQualifier get() = WebFileLoaderModule.webFileLoaderQualifier
}

/**
 * A top-level alias of the same qualifier that KoinQualifiers.webViewAssetLoader returns.
 */
internal val WebFileLoaderQualifier: StringQualifier get() = WebFileLoaderModule.webFileLoaderQualifier

/** The WebView client that serves a cached ad's files; its parameter is the folder name. */
internal object WebFileLoaderDeclarations : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.factory(WebFileLoaderModule.webFileLoaderQualifier, definition = WebViewAssetLoaderFactory)
    }
}

internal object AssetManagerFactory : (Scope, ParametersHolder) -> AssetManager {
    /**
     * Needs a Context definition in the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AssetManager = scope.get<Context>().assets
}

internal object ResourcesFactory : (Scope, ParametersHolder) -> Resources {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Resources = scope.get<Context>().resources
}

/**
 * Builds a FileDownloader from the one dependency Koin resolves for its constructor; the
 * parameters are ignored.
 */
internal object WebFileLoaderFactory : (Scope, ParametersHolder) -> FileDownloader {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FileDownloader = FileDownloader(scope.get())
}

internal object AdsAssetSourceFactory : (Scope, ParametersHolder) -> AdsAssetSource {
    /**
     * The lambda looks up AdInfoHolder and its cacheDir each time it is called, not when the
     * source is built; the other three arguments are resolved at once.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AdsAssetSource =
        AdsAssetSource(Provider2 { scope.get<AdInfoHolder>().cacheDir }, scope.get(), scope.get(), scope.get())
}

internal class AppKeyModuleDeclaration(private val appKey: String) : (Module) -> Unit {
    override fun invoke(module: Module) {
        // The key is registered as a single String under appKeyQualifier, so it is fetched with
        // that qualifier.
        module.single(QualifierNames.appKeyQualifier) { appKey }
    }
}

internal class ConfigModuleDeclaration(private val config: BraviriaConfig) : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.single<BraviriaConfig> { config }
    }
}

/** Koin's own factories for a single and a factory definition, indexed in the module. */
internal object SingleDsl {
    /**
     * Indexing the primary type is what lets a later get by that type find the definition; the
     * instance is then created once and reused.
     */
    fun <T> create(definition: BeanDefinition<T>, module: Module): SingleInstanceFactory<T> =
        SingleInstanceFactory(definition).also { module.indexPrimaryType(it) }
}

internal object DefinitionFactory {
    /**
     * Unlike SingleDsl, FactoryInstanceFactory creates a new instance on every resolution.
     */
    fun <T> create(definition: BeanDefinition<T>, module: Module): InstanceFactory<T> =
        FactoryInstanceFactory(definition).also { module.indexPrimaryType(it) }
}
