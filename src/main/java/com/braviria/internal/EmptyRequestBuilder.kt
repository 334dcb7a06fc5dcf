/*
 * No-op request configurer that leaves the ConfigBuilder unchanged.
 */
package com.braviria.internal

internal val EmptyRequestBuilder: (ConfigBuilder) -> Unit = {
}
