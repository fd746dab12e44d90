/*
 * Decides whether a WebView navigation is taken over; true means the WebView should not load it.
 */
package com.evmetec.sprunki3.gh.core

import android.webkit.WebResourceRequest
import android.webkit.WebView

interface WebUrlLoadingOverrider {
    fun overrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean
}
