/*
 * Fetches a WebView resource with HttpURLConnection, either on the calling thread or as a task on
 * the given executor. fetchData does the work: it skips excluded and non-HTTP URLs and returns
 * null for non-2xx codes or an unparseable content type. Otherwise it reads the whole body into
 * memory, decompresses gzip, copies headers and forwards Set-Cookie values.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.zip.GZIPInputStream

class URLConnectionWebResourceFetcher(
    private val executorService: ExecutorService,
    excludes: List<String> = emptyList()
) : NetworkWebResourceFetcher(excludes) {
    companion object {
        const val CONTENT_ENCODING_GZIP = "gzip"
    }

    override fun fetch(context: Context, request: WebResourceRequest): WebResourceResponse? {
        try {
            return fetchData(context, request)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    override fun fetchAsync(
        context: Context,
        request: WebResourceRequest,
        callback: ((WebResourceResponse) -> Unit)?,
        errCallback: ((Throwable) -> Unit)?
    ) {
        executorService.execute {
            // Without a success callback nothing is fetched. A null result also ends the task
            // silently, while thrown exceptions go to errCallback.
            if (callback == null) return@execute
            try {
                val response = fetchData(context, request) ?: return@execute
                callback.invoke(response)
            } catch (ex: Exception) {
                errCallback?.invoke(ex)
            }
        }
    }

    private fun fetchData(
        context: Context,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url.toString()
        val scheme = request.url.scheme
        if (isExcludeUrl(url)||!isHttpRequest(scheme)) {
            return null
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = request.method
            for ((key, value) in request.requestHeaders) {
                conn.setRequestProperty(key, value)
            }
            if (METHOD_POST.equals(request.method, ignoreCase = true)) {
                conn.doOutput = true
                conn.doInput = true
            }
            // Connect and read timeouts are 15 seconds each, half the OkHttp fetcher's 30.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            val responseCode = conn.responseCode
            // For example, a 304 or 404 returns null here, and the finally block still
            // disconnects.
            if (responseCode !in 200..299) return null
            val contentData = parseContentType(conn.contentType) ?: return null
            val contentEncoding = conn.contentEncoding
            // The body is read fully first because the connection is disconnected in finally
            // before the WebView reads the stream.
            val bodyBytes = conn.inputStream.readBytes()
            val byteArrayInputStream = ByteArrayInputStream(bodyBytes)
            // A body whose Content-Encoding is gzip is decompressed here, so the WebView receives
            // plain bytes.
            val bufferInputStream = if (CONTENT_ENCODING_GZIP.equals(contentEncoding, true)) {
                BufferedInputStream(GZIPInputStream(byteArrayInputStream))
            } else {
                BufferedInputStream(byteArrayInputStream)
            }
            val webResourceResponse = WebResourceResponse(
                contentData.first, contentData.second, bufferInputStream
            )
            val headers = LinkedHashMap<String, String>()
            val headerFields = conn.headerFields
            for ((key, value) in headerFields) {
                // Only the first value of each header is kept, and names with null or empty value
                // lists are skipped.
                if (!value.isNullOrEmpty()) {
                    headers[key] = value[0]
                }
            }
            val cookies = headerFields[HEADER_SET_COOKIE]
            updateCookie(context, request.url.toString(), cookies)
            webResourceResponse.setResponseHeaders(headers)
            webResourceResponse
        } finally {
            conn.disconnect()
        }
    }
}
