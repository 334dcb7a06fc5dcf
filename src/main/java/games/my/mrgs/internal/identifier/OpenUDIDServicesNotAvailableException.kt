package games.my.mrgs.internal.identifier

import androidx.annotation.RestrictTo

/**
 * Exception is sent when there are no available services to get udid.
 */
@RestrictTo
internal class OpenUDIDServicesNotAvailableException :
    Exception("There is not available service.")
