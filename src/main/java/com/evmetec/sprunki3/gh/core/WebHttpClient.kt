/*
 * Holds one shared OkHttp client, built on first access and set up like the OkHttp fetcher's
 * default: no redirect following, custom DNS, 30-second timeouts and header logging in debug
 * builds.
 */
package com.evmetec.sprunki3.gh.core

import com.evmetec.sprunki3.gh.BuildConfig
import com.evmetec.sprunki3.gh.core.utils.OkHttpDns
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object WebHttpClient {
    val instance = OkHttpClient.Builder().apply {
        if (BuildConfig.DEBUG){
            addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.HEADERS
            })
        }
    }.followRedirects(false).dns(OkHttpDns()).followSslRedirects(false)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
