/*
 * Sets a builder's state to a fixed value and stamps the update time.
 */
package com.braviria.internal

internal class StateUpdater(private val value: Int) : (ConfigBuilder) -> Unit {
	override fun invoke(builder: ConfigBuilder) {
		builder.state = value
		builder.updatedAt = System.currentTimeMillis()
	}
}
