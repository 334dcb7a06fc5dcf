/*
 * Shared log tag: the simple class name of RollerAds.
 */
@file:JvmName("RollerAdsKt")

package games.my.mrgs.showcase.internal.data

internal val TAG = RollerAds::class.java.simpleName
