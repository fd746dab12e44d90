package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * This class define an request interceptor for [WebView]. Interceptor to handle cache. It will
 * fetch request web resource from cache first. If cache has not found, it will fetch from
 * network, then store it into cache directory.
 */
class DynamicCacheWebRequestInterceptor(
    private val networkFetcher: NetworkWebResourceFetcher,
    private val cacheFetcher: DynamicCacheWebResourceFetcher,
    private val saveCacheAsync: Boolean = true
) : WebRequestInterceptor {

    override fun load(context: Context, view: WebView, request: WebResourceRequest): WebResourceResponse? {
        var response = cacheFetcher.fetch(context, request)
        if (response == null) {
            val cacheDir = cacheFetcher.getCacheDir(context, request)
            // When saving asynchronously, the response stays null, so WebView loads this resource
            // itself. The cache only serves it on a later request.
            if (saveCacheAsync) {
                networkFetcher.fetchAsync(
                    context,
                    request,
                    { cacheFetcher.saveCache(cacheDir, request, it) },
                    { it.printStackTrace() }
                )
            } else {
                // saveCache returns the same network response it was given, so it is served now
                // while its body is also written to disk on the fetcher's executor. It returns null
                // when the body breaks off, and WebView then loads the resource itself.
                response = cacheFetcher.saveCache(cacheDir, request, networkFetcher.fetch(context, request))
            }
        }
        return response
    }
}
