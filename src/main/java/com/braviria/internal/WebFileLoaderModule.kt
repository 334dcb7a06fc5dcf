/*
 * Exposes a StringQualifier named "AdsWebFileLoader" alongside a Koin module whose definitions
 * come from WebFileLoaderDeclarations. Both are created once, when this object is initialized.
 */
package com.braviria.internal

import com.braviria.InternalAPI

import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.module

@InternalAPI
internal object WebFileLoaderModule {
    val webFileLoaderQualifier: StringQualifier = StringQualifier("AdsWebFileLoader")

    val webFileLoaderModule: Module = module(moduleDeclaration = WebFileLoaderDeclarations)
}
