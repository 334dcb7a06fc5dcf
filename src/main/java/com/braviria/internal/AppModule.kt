/*
 * Registers the library's dependency bindings on a Koin module when invoked with it. Factory
 * bindings build a new instance on every lookup. Single bindings build one instance on first
 * request and reuse it. The files directory and preferences come from the Context, which must
 * already be resolvable in the container. The Lazy wrappers defer those lookups until their value
 * is first read.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlin.Lazy
import org.koin.core.module.Module

internal object AppModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.factory<File>(ApiModule.fileQualifier) {
            get<Context>().filesDir
        }
        module.factory<SharedPreferences>(ApiModule.prefsQualifier) {
            // The preferences file name is the qualifier's own string value, so this binding and
            // the Lazy one below open the same private file.
            get<Context>().getSharedPreferences(ApiModule.prefsQualifier.value, Context.MODE_PRIVATE)
        }
        // This binding shares its qualifier with the plain SharedPreferences binding, and Koin
        // tells the two apart by type.
        module.factory<Lazy<SharedPreferences>>(ApiModule.prefsQualifier) {
            lazy { get<SharedPreferences>(ApiModule.prefsQualifier) }
        }
        module.factory<Lazy<File>>(ApiModule.lazyQualifier) {
            lazy { get<File>(ApiModule.fileQualifier) }
        }
        // Each let passes the class reference as it, so the factory receives both the resolving
        // scope and this class reference.
        EventTracker::class.let {
            module.single { SingleBindingFactory(this, it) }
        }
        RemoteConfigReader::class.let {
            module.single { RemoteConfigReader(get()) }
        }
        AdsService::class.let {
            // The cast makes Koin register this binding under AdsService rather than the factory's
            // own type.
            module.single { ServiceFactoryLambda(this, it) as AdsService }
        }
        MediationSettings::class.let {
            module.single { DefaultSingleProvider(this, it) }
        }
        LazyServiceHolder::class.let {
            module.single { LazyServiceHolder(get(), get(ApiModule.prefsQualifier)) }
        }
        DeviceInfo::class.let {
            module.single { ControllerFactory(this, it) }
        }
        UserInfo::class.let {
            module.single { UserInfo(get()) }
        }
        GdprChecker::class.let {
            module.single { LazyHolderFactory(this, it) }
        }
        SessionManager::class.let {
            module.single { ServiceBundleFactory(this, it) }
        }
        NetworkStats::class.let {
            module.single {
                LazyProviderFactory(this, it)
            }
        }
        EventPayloadBuilder::class.let { module.factory { SdkFactoryDefinition.create(this, it) } }
        ConfigTracker::class.let { module.factory { ConfigTracker(get(), get()) } }
        AppStateStore::class.let { module.factory { AppStateStore(get()) } }
        MessageFileStore::class.let { module.factory { MessageFileStore(get()) } }
        PrefsHolder::class.let { module.factory { PrefsHolder(get(ApiModule.prefsQualifier)) } }
        EventQueueSender::class.let { module.single { MessageSenderFactory(this, it) } }
        ConfigStore::class.let { module.single { IaFactory(this, it) } }
        OmidActivator::class.let { module.single { ScopeSingleFactory(this, it) } }
        AdvertisingIdHolder::class.let { module.factory { AdvertisingIdHolder(get()) } }
        AdvertisingIdProvider::class.let { module.factory { AdvertisingIdProvider(get()) } }
        AdvertisingIdHolder::class.let { module.factory { AdvertisingIdHolder(get()) } }
        AdvertisingConfigSource::class.let { module.factory { AdvertisingConfigSource(get()) } }
        AdvertisingInfoHolder::class.let { module.factory { AdvertisingInfoHolder(get()) } }
        ConfigSource2::class.let { module.factory { ConfigSource2(get()) } }
        ProviderRegistry::class.let {
            module.single { AdvertisingIdsFactory(this, it) }
        }
    }
}
