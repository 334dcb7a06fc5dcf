/*
 * Suspending contract for two server calls: trading a session token for credentials, and checking
 * a user's subscription profile.
 */
package games.my.mrgs.authentication.mygames.internal.api

import androidx.annotation.RestrictTo

import games.my.mrgs.authentication.MRGSCredentials

@RestrictTo
internal interface ServerApi {
    suspend fun checkAuthentication(sessionToken: String, authUrl: String, myGameUserId: String?): MRGSCredentials
    suspend fun isSubscribed(myGameUserId: String, locale: String): Boolean
}
