/*
 * Helpers for HTTP handling that check header values, check response headers for supported
 * encodings and content types, and flatten nested maps and lists into a bracket-style query
 * string. buildQueryString walks keys in sorted order, recurses into nested maps and hands lists
 * to buildIndexedQueryString, so each nested level extends the key prefix.
 */
package com.braviria.internal

import android.net.Uri
import java.util.TreeSet

internal object HttpUtils {
    /**
     * The comparator ignores case, so "TEXT/HTML" is found, but "text/html; charset=utf-8" is not,
     * because the whole value must match an entry.
     */
    val SUPPORTED_CONTENT_TYPES: TreeSet<String> = sortedSetOf(
        String.CASE_INSENSITIVE_ORDER,
        "application/x-javascript", "text/html", "image/jpeg", "video/mp4"
    )

    /**
     * Rejects any ISO control character that is not whitespace, so a tab passes and NUL fails; an
     * empty string is valid, and any exception counts as invalid.
     */
    fun isValidHeaderValue(value: String): Boolean {
        return try {
            // every character of the value is inspected
            for (i in value.indices) {
                val codePoint = Character.codePointAt(value, i)
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only the first header named Content-Encoding counts, with the name compared ignoring case;
     * its values must contain exactly "identity" or "gzip", and a missing header gives false.
     */
    fun hasSupportedContentEncoding(headers: Set<Map.Entry<String, List<String>>>): Boolean {
        val encodings = headers.firstOrNull { it.key.equals("Content-Encoding", true) }?.value
        return encodings != null && encodings.any { it == "identity" || it == "gzip" }
    }

    /**
     * Uses the same first-match lookup for content-type, testing its values against
     * SUPPORTED_CONTENT_TYPES; a missing header gives false.
     */
    fun hasSupportedContentType(headers: Set<Map.Entry<String, List<String>>>): Boolean {
        val contentTypes = headers.firstOrNull { it.key.equals("content-type", true) }?.value
        return contentTypes != null && contentTypes.any { it in SUPPORTED_CONTENT_TYPES }
    }

    /**
     * Keys are URL-encoded; nested maps recurse with prefix[key] as the new prefix, lists go to
     * buildIndexedQueryString, and scalars become pairs. Example: {b=1, a={x=y z}} gives
     * "a[x]=y%20z&b=1".
     */
    fun buildQueryString(params: Map<String, *>, prefix: String?): String {
        if (params.isEmpty()) return ""
        val builder = StringBuilder()
        params.toSortedMap().forEach { (key, value) ->
            val encodedKey = Uri.encode(key)
            // An empty key encodes to empty, and that entry is dropped.
            if (encodedKey.isNullOrEmpty()) return@forEach
            @Suppress("UNCHECKED_CAST")
            var currentKey = if (prefix != null) "$prefix[$encodedKey]" else encodedKey
            // Null values and types not listed fall to the last branch, which only logs.
            when (value) {
                is Map<*, *> ->
                    try {
                        // The nested string is built before the separator is added, so a throw
                        // leaves the builder unchanged and only this entry is lost.
                        val mapQuery = buildQueryString(value as Map<String, *>, currentKey)
                        if (builder.isNotEmpty()) {
                            builder.append("&")
                        }
                        builder.append(mapQuery)
                    } catch (e: Exception) {
                        LogCategory.CORE.report(e) { "Couldn't append to url. Map=$value" }
                    }
                is List<*> ->
                    try {
                        val listQuery = buildIndexedQueryString(value, currentKey)
                        if (builder.isNotEmpty()) {
                            builder.append("&")
                        }
                        builder.append(listQuery)
                    } catch (e: Exception) {
                        LogCategory.CORE.report(e) { "Couldn't append to url. List=$value" }
                    }
                is String, is Int, is Long, is Float, is Double, is Boolean ->
                    try {
                        val encodedValue = Uri.encode("$value")
                        if (builder.isNotEmpty()) {
                            builder.append("&")
                        }
                        val pair = if (prefix != null) {
                            "$prefix[$encodedKey]=$encodedValue"
                        } else {
                            "$encodedKey=$encodedValue"
                        }
                        builder.append(pair)
                    } catch (e: Exception) {
                        LogCategory.CORE.report(e) { "Couldn't append to url. Value=$value" }
                    }
                else -> LogCategory.CORE.report { "Skipping unknown type of value=$value ${value?.javaClass}" }
            }
        }
        return builder.toString()
    }

    /**
     * Emits prefix[i][key]=value for each entry of each map item, with entries sorted by key text
     * and both key and value encoded. Items that are not maps add nothing but still use up their
     * index, so ["x", {k=v}] with prefix tags gives "tags[1][k]=v".
     */
    fun buildIndexedQueryString(items: List<*>, prefix: String?): String {
        val builder = StringBuilder()
        for (i in items.indices) {
            val item = items[i]
            val currentKey = "$prefix[$i]"
            if (item is Map<*, *>) {
                item.toSortedMap(compareBy { key -> "$key" }).forEach { (key, value) ->
                    if (builder.isNotEmpty()) {
                        builder.append("&")
                    }
                    builder.append(currentKey)
                    builder.append("[${Uri.encode("$key")}]=${Uri.encode("$value")}")
                }
            }
        }
        return builder.toString()
    }
}
