/*
 * Asks registered overriders in order whether to take over a navigation and returns true as soon
 * as one does. default() registers prefix checks for the steam scheme and YouTube URLs. Duplicates
 * are rejected, so each overrider is asked at most once per navigation.
 */
package com.evmetec.sprunki3.gh.core

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.evmetec.sprunki3.gh.core.constants.WebUrls

class WebUrlLoadingOverriderManager: WebUrlLoadingOverrider {

    companion object {
        fun default(): WebUrlLoadingOverriderManager {
            val manager = WebUrlLoadingOverriderManager()
            manager.addUrlOverrider(StartWithUrlWebUrlLoadingOverrider(WebUrls.STEAM_APP))
            manager.addUrlOverrider(StartWithUrlWebUrlLoadingOverrider(WebUrls.YOUTUBE))
            return manager
        }
    }

    private val overriders = mutableListOf<WebUrlLoadingOverrider>()

    /**
     * Returns false without adding when an equal overrider is already registered.
     */
    fun addUrlOverrider(overrider: WebUrlLoadingOverrider): Boolean {
        return if (!overriders.contains(overrider)) {
            overriders.add(overrider)
        } else {
            false
        }
    }

    fun removeUrlOverrider(overrider: WebUrlLoadingOverrider) : Boolean {
        return overriders.remove(overrider)
    }

    fun clear() {
        overriders.clear()
    }

    /**
     * The return inside forEach is a non-local return, so it exits this method at once and later
     * overriders are not consulted. An empty list, or no match, gives false.
     */
    override fun overrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        overriders.forEach{ overrider ->
            overrider.overrideUrlLoading(view, request).let {
                if (it) {
                    Log.d("WebUrlLoadingOverrider", "Override url loading: ${request.url}")
                    return true
                }
            }
        }
        return false
    }


}
