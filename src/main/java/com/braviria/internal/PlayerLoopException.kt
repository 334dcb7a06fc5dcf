/*
 * Wraps any exception as AdException code 10017 with a fixed message.
 */
package com.braviria.internal

internal class PlayerLoopException(e: Exception) :
    AdException(10017, "Couldn't change player loop", e)
