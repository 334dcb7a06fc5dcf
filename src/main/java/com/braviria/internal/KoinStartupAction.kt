/*
 * Configures a Koin application at startup. It registers the app key, the setup source's context,
 * config and params, then the fixed library modules, and finally creates eager instances.
 */
package com.braviria.internal

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.dsl.module

internal class KoinStartupAction(private val appKey: String, private val setupSource: BraviriaImpl) :
    Function1<KoinApplication, Unit> {

    /**
     * Starts koin with specified parameters:
     * @property appKey
     * @property setupSource
     * Launches automatic actions after koin
     */
    override fun invoke(application: KoinApplication) {
        application.logger(KoinLogger())
        // Each value gets its own module, and the false argument leaves its definitions out of
        // start-time creation by default.
        application.koin.loadModules(listOf(module(false, AppKeyModuleDeclaration(appKey))))
        application.androidContext(setupSource.context)
        application.koin.loadModules(listOf(module(false, ConfigModuleDeclaration(setupSource.config))))
        application.koin.loadModules(listOf(module(false, ParamsModuleDefinition(setupSource.params))))
        application.androidLogger()
        application.modules(ApiModule.apiModule, QualifierNames.module, WebFileLoaderModule.webFileLoaderModule, KoinAppModule.module)
        // This runs last so that eager instances are built only after every module above has been
        // loaded.
        application.createEagerInstances()
    }
}
