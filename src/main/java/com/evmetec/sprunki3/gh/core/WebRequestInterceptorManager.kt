/*
 * Answers a WebView resource request by asking a list of interceptors in insertion order and
 * returning the first non-null response. Because the manager is itself a WebRequestInterceptor, it
 * can be nested inside another chain. default() builds the standard chain: a dynamic-asset fetcher
 * is asked first, then a dynamic cache interceptor that wraps an OkHttp fetcher and a cache
 * fetcher.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

class WebRequestInterceptorManager : WebRequestInterceptor {

    companion object {
        fun default(): WebRequestInterceptorManager {
            val manager = WebRequestInterceptorManager()
            manager.add(WebResourceFetcherInterceptor(DynamicAssetWebResourceFetcher()))
            manager.add(DynamicCacheWebRequestInterceptor(
                OkHttpWebResourceFetcher(WebHttpClient.instance),
                DynamicCacheWebResourceFetcher(),
                true
            ))
            return manager
        }
    }

    private val loaders = mutableListOf<WebRequestInterceptor>()

    /**
     * Returns false and leaves the list unchanged when an equal interceptor is already present. A
     * loader therefore keeps the position it had when it was first added.
     */
    fun add(loader: WebRequestInterceptor): Boolean {
        return if (!loaders.contains(loader)) {
            loaders.add(loader)
        } else {
            false
        }
    }

    fun remove(loader: WebRequestInterceptor) {
        loaders.remove(loader)
    }

    fun clear() {
        loaders.clear()
    }

    override fun load(context: Context, view: WebView, request: WebResourceRequest): WebResourceResponse? {
        var response: WebResourceResponse? = null
        val itr = loaders.iterator()
        // Stops at the first non-null response, so later interceptors are never called. An empty
        // list yields null.
        while (response == null && itr.hasNext()) {
            response = itr.next().load(context, view, request)
        }
        return response
    }

}
