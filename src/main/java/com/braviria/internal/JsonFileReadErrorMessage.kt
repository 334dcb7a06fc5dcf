package com.braviria.internal

import java.io.File

/**
 * Builds an error message naming a JSON file that could not be read.
 */
internal class JsonFileReadErrorMessage(private val file: File) : () -> String {
    override fun invoke() = "Json file is broken $file, couldn't read it."
}
