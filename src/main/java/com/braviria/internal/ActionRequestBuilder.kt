/*
 * Wraps a request configurer so requests target /v1/<action> and post the action with its
 * parameters nested under it.
 */
package com.braviria.internal

internal class ActionRequestBuilder(
    val configure: (ConfigBuilder) -> Unit,
    val action: String
) : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) {
        configure(builder)
        builder.path = "/v1/$action"
        val params = builder.postParams
        // After configure runs, action "init" with {a=1} posts {action=init, params={a=1}}; empty
        // params leave out "params".
        builder.postParams = mutableMapOf(
            "action" to action
        )
        if (params.isNotEmpty()) {
            builder.postParams["params"] = params
        }
    }
}
