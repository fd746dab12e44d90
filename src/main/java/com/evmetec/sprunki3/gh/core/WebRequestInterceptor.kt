/*
 * Contract for producing a WebResourceResponse for a WebView request from the context and view,
 * with null meaning none.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

interface WebRequestInterceptor {
    fun load(context: Context, view: WebView, request: WebResourceRequest): WebResourceResponse?
}
