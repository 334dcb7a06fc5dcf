package com.braviria.internal

import java.io.File

/**
 * Builds an error message naming a JSON file that could not be parsed.
 */
internal class JsonFileBrokenMessage(private val file: File) : () -> String {
    override fun invoke() = "Json file is broken $file"
}
