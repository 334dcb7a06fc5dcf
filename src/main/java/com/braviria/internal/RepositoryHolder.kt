/*
 * Holds a single AdsProvider reference, set at construction and never replaced.
 */
package com.braviria.internal

internal class RepositoryHolder(
    val repository: AdsProvider
)
