/*
 * A fun interface, so a lambda can implement get.
 */
package com.braviria.internal

/** Supplies a current value on each call. */
internal fun interface Provider2 {
    fun get(): Any?
}
