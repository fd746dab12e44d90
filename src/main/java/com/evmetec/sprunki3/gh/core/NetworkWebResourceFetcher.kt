package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

/**
 * Base class for fetchers that load request web resources from the network.
 */
abstract class NetworkWebResourceFetcher(private val excludes: List<String> = emptyList()) :
    WebResourceFetcher, AsyncWebResourceFetcher {

    companion object {
        const val HEADER_CONTENT_TYPE = "Content-Type"
        const val HEADER_CONTENT_TYPE_LOWERCASE = "content-type"
        const val HEADER_SET_COOKIE = "Set-Cookie"

        const val SCHEMES_HTTP = "http"
        const val SCHEMES_HTTPS = "https"

        const val METHOD_POST = "POST"
    }

    /**
     * Returns whether the specified scheme belong to http schemes.
     *
     * @param scheme URI scheme.
     * @return true if [scheme] is http scheme, otherwise false.
     */
    protected fun isHttpRequest(scheme: String?): Boolean {
        // Null-safe, case-insensitive compare: "HTTPS" matches, and a null scheme gives false.
        return scheme.equals(SCHEMES_HTTPS, true)
                || scheme.equals(SCHEMES_HTTP, true)
    }

    protected fun isExcludeUrl(url: String): Boolean {
        excludes.forEach {
            if (url.startsWith(it)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns null without touching CookieManager when cookies is null. Otherwise each Set-Cookie
     * value is stored for url. createInstance is needed before CookieManager use on older Android
     * versions.
     */
    protected fun updateCookie(context: Context, url: String, cookies: List<String>?): Unit? {
        return cookies?.let {
            CookieSyncManager.createInstance(context)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookies.forEach { cookie ->
                cookieManager.setCookie(url, cookie)
            }
        }
    }
}
