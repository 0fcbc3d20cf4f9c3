/*
 * Shared pieces for the http package: short timeouts for side clients, a fixed order for decoded
 * lines, and an IOException type for when no line can carry a request.
 */
package com.lornelix.common.http

import com.lornelix.common.data.HenLineItem
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Sets 5 seconds each for connect, read and write; HttpConfigure's DoH client uses these timeouts.
 */
internal fun OkHttpClient.Builder.addFastTimeOut(): OkHttpClient.Builder = connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(5, TimeUnit.SECONDS)
    .writeTimeout(5, TimeUnit.SECONDS)

/**
 * Keeps decoded lines in one order whatever order the TXT answer gave them in.
 */
internal val lineOrder: Comparator<HenLineItem> = compareBy({ it.id }, { it.name }, { it.logic })

/**
 * No line could carry an SDK request.
 */
class DomainCountException(message: String) : IOException(message)
