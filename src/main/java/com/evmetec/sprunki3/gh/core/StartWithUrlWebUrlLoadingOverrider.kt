/*
 * Claims every URL that starts with matchUrl, passing it to the optional callback and returning
 * true; any other URL returns false.
 */
package com.evmetec.sprunki3.gh.core

import android.webkit.WebResourceRequest
import android.webkit.WebView

class StartWithUrlWebUrlLoadingOverrider(private val matchUrl: String, private val callback: ((WebView, WebResourceRequest) -> Boolean)? = null) : WebUrlLoadingOverrider {
    override fun overrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (url.startsWith(matchUrl)){
            callback?.invoke(view,request)
            return true
        }
        return false
    }
}
