/*
 * Wraps an AssetWebResourceFetcher as an interceptor and passes all four arguments through
 * unchanged.
 */
package com.evmetec.sprunki3.gh.core

class AssetWebRequestInterceptor(
        assetPath: String,
        urlPath: String? = null,
        mimeType: String? = null,
        encoding: String? = null
): WebResourceFetcherInterceptor(
    AssetWebResourceFetcher(assetPath, urlPath, mimeType, encoding)
)
