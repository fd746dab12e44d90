/*
 * A callback run with the WebView and the URL of a finished page.
 */
package com.evmetec.sprunki3.gh.core

import android.webkit.WebView

fun interface WebPageFinishedRunnable {
    fun run(view: WebView, url: String)
}
