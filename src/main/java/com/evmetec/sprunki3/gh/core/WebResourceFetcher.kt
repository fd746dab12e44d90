/*
 * Defines the contract for turning a request into a WebResourceResponse, or null when the fetcher
 * cannot serve it. It also holds shared MIME category and type strings, and a helper that splits a
 * Content-Type value.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

interface WebResourceFetcher {
    fun fetch(context: Context, request: WebResourceRequest): WebResourceResponse?

    companion object {
        const val MIME_IMAGE: String = "image"
        const val MIME_VIDEO: String = "video"
        const val MIME_AUDIO: String = "audio"
        const val MIME_FONT: String = "font"

        const val MIME_TYPE_TEXT_HTML: String = "text/html"
        const val MIME_TYPE_TEXT_CSS: String = "text/css"
        const val MIME_TYPE_TEXT_JAVASCRIPT: String = "text/javascript"
        const val MIME_TYPE_APPLICATION_JAVASCRIPT: String = "application/javascript"
        const val MIME_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream"

    }

}

/**
 * Null input gives null. For example, "text/html; charset=UTF-8" splits on ";" into "text/html"
 * and " charset=UTF-8", and the text after "=" gives ("text/html", "UTF-8"). Only the first
 * parameter is read, and the mime part is not trimmed.
 */
internal fun parseContentType(contentType: String?): Pair<String, String?>? {
    return contentType?.run {
        val parts = split(";")
        val mimeType = parts[0]
        val charset = if (parts.size > 1) parts[1].split("=")[1] else null
        Pair(mimeType, charset)
    }
}
