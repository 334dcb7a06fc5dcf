package com.braviria

/**
 * Marks declarations that are public for the SDK's own adapters only.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
public annotation class InternalAPI
