package com.braviria.internal

/**
 * Copies the four list and value fields from a cached session onto a session state.
 */
internal class ConfigCopyAction(private val source: CachedSession) : (SessionState) -> Unit {

    override operator fun invoke(config: SessionState) {
        config.primaryList = source.primaryList
        config.secondaryList = source.secondaryList
        config.primaryValue = source.primaryValue
        config.secondaryValue = source.secondaryValue
    }
}
