/*
 * Fills a ConfigBuilder for an analytics event. It applies the base configuration, then writes the
 * event's name, timestamp and id as post parameters.
 */
package com.braviria.internal

internal class EventBuilderAction internal constructor(
    private val configure: EventConfigurer,
    private val event: AnalyticsEvent
) : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) {
        configure(builder)
        builder.postParams["name"] = event.name
        builder.postParams["tsMs"] = event.time
        builder.postParams["idEvent"] = event.id
        // params is left out when it is null or empty, rather than sent as an empty value.
        if (!event.params.isNullOrEmpty()) {
            builder.postParams["params"] = event.params
        }
    }
}
