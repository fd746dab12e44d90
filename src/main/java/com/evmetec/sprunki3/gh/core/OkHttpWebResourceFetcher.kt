/*
 * Turns a WebView resource request into an OkHttp call and converts the reply into a
 * WebResourceResponse, either blocking through fetch or on OkHttp's dispatcher threads through
 * fetchAsync. Both paths use createRequest, which drops excluded and non-HTTP URLs. Both also use
 * parseWebResourceResponse, which accepts only 2xx replies with a parseable content type, forwards
 * Set-Cookie values and hands the still-open body stream to the WebResourceResponse. A rejected or
 * unparseable reply is closed so its connection is released.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.evmetec.sprunki3.gh.BuildConfig
import com.evmetec.sprunki3.gh.core.utils.OkHttpDns
import java.io.BufferedInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Neither plain redirects nor HTTP-to-HTTPS redirects are followed, so a 3xx reply comes back as
 * is and, not being 2xx, ends as null for the caller. Header logging is added only in debug
 * builds.
 */
class OkHttpWebResourceFetcher(
    private val client: OkHttpClient = OkHttpClient.Builder().apply {
        if (BuildConfig.DEBUG){
            addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.HEADERS
            })
        }
    }.followRedirects(false).dns(OkHttpDns()).followSslRedirects(false)
        .connectTimeout(30,TimeUnit.SECONDS)
        .readTimeout(30,TimeUnit.SECONDS)
        .build(),
    excludes: List<String> = emptyList(),
) : NetworkWebResourceFetcher(excludes) {
    companion object {
        /**
         * Fallback scheme for a URL that has none, so the scheme check gets a string instead of
         * null.
         */
        const val EMPTY = ""
    }

    // Blocking call. It returns null for excluded or non-HTTP URLs, for failed calls and for
    // unusable responses, which are closed.
    override fun fetch(context: Context, request: WebResourceRequest): WebResourceResponse? {
        try {
            val newRequest = createRequest(request) ?: return null
            val response = client.newCall(newRequest).execute()
            return parseWebResourceResponse(context, request, response)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    override fun fetchAsync(
        context: Context,
        request: WebResourceRequest,
        callback: ((WebResourceResponse) -> Unit)?,
        errCallback: ((Throwable) -> Unit)?,
    ) {
            // The context is held weakly so a pending call does not keep it alive. If it has been
            // collected, the response is closed and neither callback runs.
            val contextWeakRef = WeakReference(context)
            val newRequest = createRequest(request)?:return
            return client.newCall(newRequest).enqueue(object : Callback {
                // Runs on an OkHttp thread. Excluded or non-HTTP requests never get this far and
                // get no callback at all.
                override fun onFailure(call: Call, e: IOException) {
                    errCallback?.invoke(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val context = contextWeakRef.get() ?: return response.close()
                    if (callback != null) {
                        // A null result means the response was already closed, and the caller then
                        // hears nothing, not even through errCallback.
                        val webResourceResponse = parseWebResourceResponse(
                            context, request, response
                        ) ?: return
                        callback.invoke(
                            webResourceResponse
                        )
                    } else {
                        response.close()
                    }
                }
            })
    }

    private fun addHeader(
        requestBuilder: Request.Builder, headers: Map<String, String>?,
    ) {
        // Headers are appended rather than replaced, and a null map leaves the request without
        // headers.
        headers?.forEach { entry ->
            requestBuilder.addHeader(entry.key, entry.value)
        }
    }

    private fun createRequest(request: WebResourceRequest): Request? {
        val scheme = request.url.scheme ?: EMPTY
        val url = request.url.toString()
        val method = request.method
        if (isExcludeUrl(url)||!isHttpRequest(scheme)) {
            return null
        }
        // WebResourceRequest exposes no request body, and OkHttp rejects a POST without one, so
        // POST is sent with an empty body while other methods get none.
        val body = if (method == METHOD_POST) {
            "".toRequestBody(null)
        } else {
            null
        }
        val requestBuilder = Request.Builder()
        addHeader(requestBuilder, request.requestHeaders)
        return requestBuilder.url(request.url.toString()).method(
            request.method, body
        ).build()
    }

    internal fun parseWebResourceResponse(
        context: Context, request: WebResourceRequest, response: Response
    ): WebResourceResponse? {
        // A 2xx code is needed. On success the response is left open because its body stream now
        // belongs to the returned WebResourceResponse.
        if (response.isSuccessful) {
            try {
                val body = response.body
                val inputStream = body?.byteStream()
                val bufferInputStream = BufferedInputStream(inputStream)
                val contentType =
                    response.header(HEADER_CONTENT_TYPE) ?: response.header(HEADER_CONTENT_TYPE_LOWERCASE)
                // first is the MIME type and second the encoding, in the order WebResourceResponse
                // takes them. Null means no usable Content-Type and falls through to close and
                // return null.
                val contentData = parseContentType(contentType)
                contentData?.let {
                    val webResourceResponse = WebResourceResponse(
                        contentData.first, contentData.second, bufferInputStream
                    )
                    // Every Set-Cookie value is passed, not just the first, so several cookies set
                    // by one reply all reach updateCookie.
                    updateCookie(
                        context,
                        request.url.toString(),
                        response.headers.toMultimap()[HEADER_SET_COOKIE]
                    )
                    // toMap keeps only one value per header name.
                    webResourceResponse.setResponseHeaders(response.headers.toMap())
                    return webResourceResponse
                }
                response.close()
                return null
            } catch (ex: Exception) {
                ex.printStackTrace()
                response.close()
                return null
            }
        }
        response.close()
        return null
    }
}
