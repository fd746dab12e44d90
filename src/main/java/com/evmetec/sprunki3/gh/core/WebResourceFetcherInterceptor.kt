/*
 * Adapts a WebResourceFetcher to the interceptor contract by passing the context and request
 * through and ignoring the WebView. A null from the fetcher lets a manager move on to the next
 * interceptor.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

open class WebResourceFetcherInterceptor(private val fetcher: WebResourceFetcher): WebRequestInterceptor {

    override fun load(context: Context, view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return fetcher.fetch(context, request)
    }

}
