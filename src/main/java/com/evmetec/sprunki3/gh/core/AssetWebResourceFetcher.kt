/*
 * Serves one bundled asset for WebView requests whose URL path, with a leading slash removed,
 * equals urlPath, or assetPath when urlPath is null. On a match it opens the asset and wraps the
 * stream in a response with the given MIME type and encoding plus a header that allows any origin.
 * Any other request gets null, so the caller can fall through to other handling.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * @param assetPath 资源文件路径
 * @param urlPath 匹配的请求路径，为空时使用assetPath
 * @param mimeType 指定MimeType
 * @param encoding 资源文件编码
 */
class AssetWebResourceFetcher(
    private val assetPath: String,
    private val urlPath: String? = null,
    private val mimeType: String? = null,
    private val encoding: String? = null
): WebResourceFetcher {
    companion object {
        /**
         * Without this header, pages from another origin could not read the asset, for example
         * through fetch.
         */
        const val HEADER_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin"
        const val HEADER_ACCESS_CONTROL_ALLOW_VALUE_ALL = "*"
    }
    override fun fetch(context: Context, request: WebResourceRequest): WebResourceResponse? {
        val requestUrlPath = urlPath ?: assetPath
        // For example, the path "/js/game.js" becomes "js/game.js" and matches an assetPath of
        // "js/game.js". The query string is not part of the path.
        if (getRequestUrlPath(request.url.path) == requestUrlPath) {
            val time = System.currentTimeMillis()
            // A missing asset throws IOException here, and fetch does not catch it.
            val inputStream = context.assets.open(assetPath)
            // delta covers only opening the asset, not reading it.
            val delta = System.currentTimeMillis() - time
            Log.d("AssetWebResourceLoader", "load asset $assetPath with ${request.url} delta: $delta")
            val response =  WebResourceResponse(mimeType, encoding, inputStream)
            response.responseHeaders = mapOf(
                HEADER_ACCESS_CONTROL_ALLOW_ORIGIN to HEADER_ACCESS_CONTROL_ALLOW_VALUE_ALL
            )
            return response
        } else {
            return null
        }
    }

    private fun getRequestUrlPath(path: String?): String? {
        if (path?.startsWith("/") == true) {
            // Only one slash is removed, so "//a" becomes "/a". A null path stays null and never
            // matches.
            return path.drop(1)
        }
        return path
    }
}
