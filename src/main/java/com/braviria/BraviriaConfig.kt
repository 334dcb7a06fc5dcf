package com.braviria

/**
 * Developer settings; a null value leaves the choice to the remote config or the default.
 */
public data class BraviriaConfig(
    val apiHost: String? = null,
    val apiUrlPrefix: String? = null,
    val debugEnabled: Boolean? = null,
    val prefetchTimeout: Long? = null,
    val sessionTimeout: Long? = null,
)
