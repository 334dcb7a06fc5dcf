package games.my.mrgs.internal.identifier

import androidx.annotation.RestrictTo

/**
 * Exception is sent when the client does not have permission to get udid from the service.
 */
@RestrictTo
internal class OpenUDIDServicesPermissionException :
    Exception("There is no allowed permission.")
