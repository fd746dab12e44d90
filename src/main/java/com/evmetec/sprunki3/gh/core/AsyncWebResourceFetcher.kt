/*
 * Declares callback-based fetching, where a result goes to callback and a failure goes to
 * errCallback. Either callback may be null.
 */
package com.evmetec.sprunki3.gh.core

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

interface AsyncWebResourceFetcher {
    fun fetchAsync(
        context: Context,
        request: WebResourceRequest,
        callback: ((WebResourceResponse) -> Unit)?,
        errCallback: ((Throwable) -> Unit)?
    )
}
