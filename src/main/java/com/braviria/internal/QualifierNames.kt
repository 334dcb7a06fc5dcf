/*
 * Holds the string qualifiers that tell Koin definitions apart, and builds the module whose
 * declarations come from AppModuleInit.
 */
package com.braviria.internal

import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.module

internal object QualifierNames {

    internal val appKeyQualifier = StringQualifier("aptAppKey")
    internal val adsInjectionQualifier = StringQualifier("aptAdsInjection")
    internal val WEB_VIEW_BRIDGES = StringQualifier("aptWebViewBridges")
    internal val module: Module = module(
        moduleDeclaration = AppModuleInit
    )
}
