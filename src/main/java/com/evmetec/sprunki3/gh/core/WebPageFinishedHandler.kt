/*
 * Keeps an ordered list of callbacks and runs each in turn with the WebView and URL whenever
 * handle is called.
 */
package com.evmetec.sprunki3.gh.core

import android.webkit.WebView

class WebPageFinishedHandler(
    private val handlers: MutableList<WebPageFinishedRunnable>,
) {
    companion object {

        fun default(): WebPageFinishedHandler {
            return WebPageFinishedHandler(mutableListOf(ArsonateFirstScriptLogRunnable()))
        }
    }

    fun handle(view: WebView, url: String) {
        handlers.forEach {
            it.run(view, url)
        }
    }


    fun addRunnable(handler: WebPageFinishedRunnable): Boolean {
        // A runnable already in the list, judged by equals, is refused and reported as false, so a
        // runnable added twice still runs once per handle call.
        if (!handlers.contains(handler)) {
            return handlers.add(handler)
        }
        return false
    }

    fun removeRunnable(handler: WebPageFinishedRunnable)  = handlers.remove(handler)

    fun clear() {
        handlers.clear()
    }
}
