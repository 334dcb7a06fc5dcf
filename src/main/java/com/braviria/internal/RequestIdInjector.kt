package com.braviria.internal

import java.util.UUID

/** Adds a fresh random `idRequest` UUID to the current request parameters. */
internal object RequestIdInjector : (ConfigBuilder) -> Unit {
  override fun invoke(configBuilder: ConfigBuilder) {
    // Overwrites any existing idRequest, so each call gets a different id.
    configBuilder.postParams.put(/* name = */ "idRequest", /* value = */ UUID.randomUUID().toString())
  }
}
