/*
 * Returns true as soon as any given directory holds an su file; "/sbin/" and "/sbin" both check
 * "/sbin/su", and an empty array gives false.
 */
package com.braviria.internal

import java.io.File

internal object SuFileChecker : (Array<String>) -> Boolean {

    override fun invoke(pathList: Array<String>): Boolean {
        return pathList.any {
            val binaryPath = if (it.endsWith("/")) "${it}su" else "$it/su"
            File(binaryPath).exists()
        }
    }
}
