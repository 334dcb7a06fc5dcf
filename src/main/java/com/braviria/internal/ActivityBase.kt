package com.braviria.internal

/**
 * Base of the activity scope holders.
 */
internal abstract class ActivityBase
