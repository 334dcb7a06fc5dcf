package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

/** Wraps [value] into a Koin [ParametersHolder] for parameterized Koin lookups. */
internal class ParametersProvider(
  private val value: String,
) : () -> ParametersHolder {
  /**
   * A fresh holder with the single value is built on every call.
   */
  override fun invoke(): ParametersHolder = parametersOf(value)
}
