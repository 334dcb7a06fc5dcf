/*
 * Builds an ActionRequestBuilder over EmptyRequestBuilder for the "event" action on each call and
 * runs it on the given builder.
 */
package com.braviria.internal

/**
 * Sends an analytics event under the "event" action.
 */
internal object EventConfigurer : (ConfigBuilder) -> Unit {
    override fun invoke(builder: ConfigBuilder) {
        ActionRequestBuilder(EmptyRequestBuilder, "event").invoke(builder)
    }
}
