/*
 * Holds the SDK's one OkHttpClient. The app's builder settings go in first, followed by the shared
 * Dns, the routing interceptor and the signing interceptor. init replaces the client, and
 * okHttpClient builds a default client on first use and then reuses it.
 */
package com.lornelix.common.http

import okhttp3.OkHttpClient

/**
 * The SDK's client: each request goes to the SDK's line, with failover, and is signed.
 */
object HenHttp {
    private var client: OkHttpClient? = null

    val okHttpClient: OkHttpClient
        get() = client ?: build {}.also { client = it }

    fun init(configure: OkHttpClient.Builder.() -> Unit) {
        client = build(configure)
    }

    /**
     * configure runs before the SDK's own settings. As a result, an app interceptor runs ahead of
     * routing and signing, and the dns call below replaces any Dns the app set.
     */
    private fun build(configure: OkHttpClient.Builder.() -> Unit): OkHttpClient = OkHttpClient.Builder()
        .apply(configure)
        .dns(HttpConfigure.getDns())
        .addInterceptor { chain ->
            val request = chain.request()
            val api = request.url.encodedPath.trimStart('/') + (request.url.encodedQuery?.let { "?$it" } ?: "")
            // Interceptors run in the order they were added, so the next one in the chain is
            // HenSignInterceptor.
            HostManager.proceedSdk(chain, api, request.newBuilder(), false)
        }
        .addInterceptor(HenSignInterceptor())
        .build()
}
