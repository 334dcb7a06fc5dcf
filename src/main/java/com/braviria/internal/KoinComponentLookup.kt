/*
 * Resolves RemoteConfigReader from the component's own scope when it has one, otherwise from
 * Koin's root scope, with no qualifier or parameters.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class KoinComponentLookup(
	private val koinComponent: KoinComponent
) : () -> RemoteConfigReader {

	override fun invoke(): RemoteConfigReader {
		return if (koinComponent is KoinScopeComponent) {
			koinComponent.scope
		} else {
			koinComponent.getKoin().scopeRegistry.rootScope
		}.get(RemoteConfigReader::class, null, null)
	}
}
