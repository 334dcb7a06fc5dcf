/*
 * Calls the project's server endpoints built from projectId and the host. checkAuthentication
 * posts a session token and turns the JSON reply into Credentials holding the parsed user and a
 * token. isSubscribed sends a GET and reads one boolean. Both run on the IO dispatcher, turn any
 * unsuccessful response into an exception, and let errors from missing JSON keys reach the caller.
 */
package games.my.mrgs.authentication.mygames.internal.api

import android.net.Uri

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGS
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.utils.getErrorMessage
import games.my.mrgs.internal.utils.makeHttpRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

@RestrictTo
internal class ServerApiImp(
    private val projectId: String,
    private val host: MRGSHost
) : ServerApi {

    override suspend fun checkAuthentication(
        sessionToken: String,
        authUrl: String,
        myGameUserId: String?
    ): MRGSCredentials {
        // The HTTP call and JSON parsing run on Dispatchers.IO, so a caller on the main thread
        // only suspends.
        return withContext(Dispatchers.IO) {
            val endpoint = host.makeEndpoint(projectId, "/myGamesAuth/checkConfirm/")
            val body = JSONObject().also { body ->
                body.put("sessionToken", sessionToken)
                body.put("host", authUrl)
                // putOpt leaves userId out of the body entirely when myGameUserId is null.
                body.putOpt("userId", myGameUserId)
            }

            val request = HttpRequest.Builder()
                .url(endpoint)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                .retry { retryOnServerErrors() }
                .build()

            val response = request.makeHttpRequest()
            if (!response.isSuccessful()) {
                val responseCode = response.code()
                val errorMessage = response.getErrorMessage()
                // Status 410 gets its own exception type, so a token that was already used can be
                // told apart from other HTTP failures.
                if (responseCode == 410) {
                    throw SessionTokenAlreadyUsedException(errorMessage)
                } else {
                    throw MRGSHttpException(responseCode, errorMessage)
                }
            }

            // From here the reply must hold response.userData, accessToken and refreshToken. A
            // null body or any missing key throws instead of returning partial credentials.
            val responseBody = JSONObject(response.body()!!)
            val credentialsBody = responseBody.getJSONObject("response")
            val userData = credentialsBody.getJSONObject("userData")
            val user = ParseUtils.parseUser(userData)
            // The refresh token is stored as the token secret. The expiry is the current MRGS time
            // plus userData's expires_in, e.g. 1000 + 3600 = 4600, and a missing expires_in makes
            // it equal the current time.
            val token = AuthToken.builder("mygames")
                .withAccessToken(credentialsBody.getString("accessToken"))
                .withTokenSecret(credentialsBody.getString("refreshToken"))
                .withExpirationDate(MRGS.timeUnix() + userData.optLong("expires_in", 0))
                .build()

            val credentials = Credentials("mygames")
            credentials.setUserId(user.userId)
            credentials.setUser(user)
            credentials.setAccessToken(token)

            return@withContext credentials
        }
    }


    override suspend fun isSubscribed(myGameUserId: String, locale: String): Boolean {
        return withContext(Dispatchers.IO) {
            val endpoint = host.makeEndpoint(projectId, "/subscriptions/get/")
            // Uri.Builder percent-encodes userId and lang as query parameters.
            val url = Uri.parse(endpoint)
                .buildUpon()
                .appendQueryParameter("userId", myGameUserId)
                .appendQueryParameter("lang", locale)
                .build()
                .toString()

            val request = HttpRequest.Builder()
                .url(url)
                .get()
                .build()

            // Unlike checkAuthentication, this GET has no retry set and maps every failure status,
            // 410 included, to MRGSHttpException.
            val response = request.makeHttpRequest()
            if (!response.isSuccessful()) {
                val responseCode = response.code()
                val errorMessage = response.getErrorMessage()
                throw MRGSHttpException(responseCode, errorMessage)
            }

            val responseBody = JSONObject(response.body()!!)
            val credentialsBody = responseBody.getJSONObject("response")
            return@withContext credentialsBody.getBoolean("exist_profile")
        }
    }
}
