/*
 * Exposes a Koin module built from the KoinModuleDefinition declaration block.
 */
package com.braviria.internal

internal object KoinAppModule {

    val module = org.koin.dsl.module(moduleDeclaration = KoinModuleDefinition)
}
