package com.evmetec.sprunki3.gh.core

/**
 * This class define an request interceptor for [WebView]. Network interceptor will fetch
 * web resource from network.
 */
class NetworkWebRequestInterceptor(fetcher: NetworkWebResourceFetcher) : WebResourceFetcherInterceptor(fetcher)
