package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlin.Lazy
import org.koin.core.module.Module

/**
 * Registers the SDK's Koin bindings; factories build a new instance per lookup, singles are
 * created once and shared.
 */
internal object AppModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // Files and prefs are bound under qualifiers so they don't collide with unqualified File
        // or SharedPreferences bindings from elsewhere.
        module.factory<File>(ApiModule.fileQualifier) {
            get<Context>().filesDir
        }
        module.factory<SharedPreferences>(ApiModule.prefsQualifier) {
            // The qualifier's value doubles as the preferences file name, so renaming the
            // qualifier moves stored data to a new file.
            get<Context>().getSharedPreferences(ApiModule.prefsQualifier.value, Context.MODE_PRIVATE)
        }
        // Deferring resolution keeps the disk-backed preferences from being opened while the graph
        // is built; it is opened on first access.
        module.factory<Lazy<SharedPreferences>>(ApiModule.prefsQualifier) {
            lazy { get<SharedPreferences>(ApiModule.prefsQualifier) }
        }
        // Bound under a different qualifier than the plain File, since both must be resolvable
        // side by side.
        module.factory<Lazy<File>>(ApiModule.lazyQualifier) {
            lazy { get<File>(ApiModule.fileQualifier) }
        }
        EventTracker::class.let {
            module.single { EventTracker(get()) }
        }
        RemoteConfigReader::class.let {
            module.single { RemoteConfigReader(get()) }
        }
        AdsService::class.let {
            module.single { AdsService(get(), get(), get(), get(), get(), get()) }
        }
        MediationSettings::class.let {
            module.single { MediationSettings(get(), get()) }
        }
        LazyServiceHolder::class.let {
            module.single { LazyServiceHolder(get(), get(), get(), get()) }
        }
        DeviceInfo::class.let {
            module.single { DeviceInfo(get(), get(), get(), get()) }
        }
        UserInfo::class.let {
            module.single { UserInfo(get()) }
        }
        GdprChecker::class.let {
            module.single { GdprChecker(get()) }
        }
        SessionManager::class.let {
            module.single { SessionManager(get(), get(), get(), get(), get(), get(), get()) }
        }
        NetworkStats::class.let {
            module.single {
                NetworkStats(get(), get(), get(), get())
            }
        }
        // The third argument is always null here; callers needing it must construct the builder
        // themselves.
        EventPayloadBuilder::class.let { module.factory { EventPayloadBuilder(get(), get(), null) } }
        ConfigTracker::class.let { module.factory { ConfigTracker(get(), get()) } }
        AppStateStore::class.let { module.factory { AppStateStore(get(), get(), get()) } }
        MessageFileStore::class.let { module.factory { MessageFileStore(get()) } }
        PrefsHolder::class.let { module.factory { PrefsHolder(get(), get(), get()) } }
        // Single rather than factory so every caller shares one queue.
        EventQueueSender::class.let { module.single { EventQueueSender(get()) } }
        ConfigStore::class.let { module.single { ConfigStore(get(), get(), get()) } }
        OmidActivator::class.let { module.single { OmidActivator(get()) } }
        AdvertisingIdHolder::class.let { module.factory { AdvertisingIdHolder(get()) } }
        AdvertisingIdProvider::class.let { module.factory { AdvertisingIdProvider(get()) } }
        AdvertisingIdHelper::class.let { module.factory { AdvertisingIdHelper(get()) } }
        AdvertisingConfigSource::class.let { module.factory { AdvertisingConfigSource(get(), get()) } }
        AdvertisingInfoHolder::class.let { module.factory { AdvertisingInfoHolder(get()) } }
        ConfigSource2::class.let { module.factory { ConfigSource2(get()) } }
        ProviderRegistry::class.let {
            module.single { ProviderRegistry(get(), get(), get(), get()) }
        }
    }
}
