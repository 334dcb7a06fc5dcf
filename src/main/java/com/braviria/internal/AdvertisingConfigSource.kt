/*
 * Supplies an advertising id through MessageStore, fetching it on the IO dispatcher and caching it
 * in a volatile field.
 */
package com.braviria.internal

import android.content.Context
import kotlinx.coroutines.withContext

internal class AdvertisingConfigSource(val context: Context) : MessageStore {
  @Volatile var cachedValue: AdvertisingIdInfo? = null
  private val enabled: Lazy<Boolean> = lazy(AppSetAvailabilityCheck(this))

  /**
   * With nothing cached, ad tracking counts as limited.
   */
  override fun isClosed(): Boolean = cachedValue?.isLimitAdTracking ?: true

  override fun isReady(): Boolean = enabled.value

  override fun readLabel(): String? = cachedValue?.id

  /**
   * A null fetch result leaves the cache empty, so the next call fetches again.
   */
  override suspend fun fetchData(): AdvertisingIdInfo? = if (enabled.value && cachedValue == null) {
    withContext(MainThreadUtils.ioDispatcher.value) {
      cachedValue = AppSetIdFetcher(this@AdvertisingConfigSource).fetch() as AdvertisingIdInfo?
      cachedValue
    }
  } else {
    cachedValue
  }
}
