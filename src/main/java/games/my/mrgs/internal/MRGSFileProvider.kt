/*
 * Shares app files with other apps through content URIs, relying entirely on the inherited
 * `FileProvider` behavior.
 */
package games.my.mrgs.internal

import androidx.core.content.FileProvider

class MRGSFileProvider : FileProvider()
