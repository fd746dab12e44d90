/*
 * Maps a request URL to an asset path made from its host and directory segments, and serves the
 * file when that asset directory lists its name. fetch checks the listing, opens the asset, and
 * sets a MIME type from the content or, failing that, from the file name. It returns a response
 * that allows any origin, or null when nothing matches.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.net.HttpURLConnection

/**
 * 根据加载的URL，动态拼成assets本地资源路径以获取资源
 */
class DynamicAssetWebResourceFetcher(
    private val encoding: String? = null
): WebResourceFetcher {
    override fun fetch(context: Context, request: WebResourceRequest): WebResourceResponse? {
        val pathInfo = getRequestUrlPathAndName(request)
        // For host "h" and path "/a_b/c/x.png", the code lists directory "h/ab/c/" and looks for
        // "x.png". If the listing is null or lacks the name, the result is null.
        if (context.assets.list(pathInfo[0])?.contains(pathInfo[1]) == true) {
            val time = System.currentTimeMillis()
            val inputStream = context.assets.open(pathInfo[0] + pathInfo[1])
            val delta = System.currentTimeMillis() - time
            Log.d("DynamicAssetFetcher", "load asset ${pathInfo[1]} with ${request.url} delta: $delta")
            // The type is first sniffed from the stream's leading bytes. If that gives null, it is
            // guessed from the file extension.
            val mimeType = HttpURLConnection.guessContentTypeFromStream(inputStream)
                ?: HttpURLConnection.guessContentTypeFromName(pathInfo[1])
            val response =  WebResourceResponse(mimeType, encoding, inputStream)
            response.responseHeaders = mapOf(
                AssetWebResourceFetcher.HEADER_ACCESS_CONTROL_ALLOW_ORIGIN to AssetWebResourceFetcher.HEADER_ACCESS_CONTROL_ALLOW_VALUE_ALL
            )
            return response
        } else {
            return null
        }
    }

    private fun getRequestUrlPathAndName(request: WebResourceRequest): Array<String> {
        val pathSegments = request.url.pathSegments
        // With no host, the prefix starts empty.
        val sb = StringBuilder(request.url.host?.let { "$it/" } ?: "")
        // The loop covers every segment but the last one. With zero or one segment, the range is
        // empty and only the host prefix is left.
        for (i in 0 .. pathSegments.size -2) {
            // Underscores are removed from directory segments only, never from the file name.
            val segment = pathSegments[i].replace("_", "")
            sb.append(segment).append("/")
        }
        // A URL with no path, such as a site root, names no file.
        return arrayOf(sb.toString(), pathSegments.lastOrNull() ?: "")
    }


}
