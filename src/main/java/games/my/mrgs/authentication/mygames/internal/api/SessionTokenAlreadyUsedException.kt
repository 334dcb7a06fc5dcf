/*
 * HTTP failure with the status fixed at 410, thrown when a session token was already used.
 */
package games.my.mrgs.authentication.mygames.internal.api

import androidx.annotation.RestrictTo

import games.my.mrgs.internal.api.exceptions.MRGSHttpException

@RestrictTo
internal class SessionTokenAlreadyUsedException(message: String) : MRGSHttpException(410, message)
