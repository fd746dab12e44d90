package com.evmetec.sprunki3.gh.core

/**
 * "text/html; charset=utf-8" gives ("text/html", "utf-8"); null input gives null.
 */
internal fun parseContentType(contentType: String?): Pair<String, String?>? {
    return contentType?.run {
        val parts = split(";")
        val mimeType = parts[0]
        val charset = if (parts.size > 1) parts[1].split("=")[1] else null
        Pair(mimeType, charset)
    }
}
