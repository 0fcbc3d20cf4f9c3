/*
 * Signs each outgoing OkHttp request by adding a millisecond timestamp header and a header holding
 * the hex MD5 of a pipe-joined string. intercept passes sign a copy of the request that already
 * carries the timestamp. sign then joins the lowercase method, path, sorted query pairs, timestamp
 * and configured headers.
 */
package com.lornelix.common.http

import com.lornelix.common.NativeHenUtil
import com.lornelix.common.util.hex
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

/**
 * Adds a timestamp header and a signature header (md5 over method, path,
 * sorted query, timestamp and selected headers) to every request.
 */
internal class HenSignInterceptor(
    private val signHeaders: Array<String> = emptyArray(),
    private val timestampKey: String = "ts",
    private val signKey: String = "sign",
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val ts = System.currentTimeMillis().toString()
        val builder = request.newBuilder()
        builder.addHeader(timestampKey, ts)
        // The copy given to sign carries the timestamp but not the sign header, so a timestamp key
        // listed in signHeaders is signed with ts.
        builder.addHeader(signKey, sign(request.newBuilder().addHeader(timestampKey, ts).build(), ts))
        return chain.proceed(builder.build())
    }

    private fun sign(request: Request, timestamp: String): String {
        val uri = request.url.toUri()
        var str = ""

        str += request.method.lowercase()
        str += "|"

        str += uri.path
        str += "|"

        str += sortQuery(request.url)
        str += "|"

        str += timestamp
        str += "|"

        str += signHeaders(request)
        str += "|"

        // The body part of the signature is always empty.
        str += ""

        // For GET /a?b=2&a=1 with ts 1700 and no sign headers, the hashed input is
        // "get|/a|a=1&b=2|1700||"; a null md5 result gives an empty header.
        return str
            .toByteArray()
            .let(NativeHenUtil::md5)
            ?.hex()
            ?: ""
    }

    private fun signHeaders(request: Request): String {
        // Pairs keep the order of signHeaders rather than being sorted, absent headers are
        // skipped, and a repeated header contributes its last value.
        return signHeaders.fold(mutableListOf<String>()) { acc, name ->
            request.header(name)?.let { acc.add("$name=$it") }
            acc
        }.joinToString("&")
    }

    private fun sortQuery(url: HttpUrl): String {
        if (url.querySize == 0)
            return ""
        // Each key appears once, with its first value; a key without a value becomes "key=null".
        return url.queryParameterNames
            .fold(mutableListOf<String>()) { acc, key -> acc.add("$key=" + url.queryParameter(key)); acc }
            .sorted()
            .joinToString("&")
    }

    private fun isValid(contentType: String): Boolean {
        return contentType.contains("application/x-www-form-urlencoded") ||
            contentType.contains("application/json")
    }

    /**
     * Form bodies are always hashed; otherwise the Content-Type header is checked before the
     * body's own media type.
     */
    private fun hashBody(request: Request): String {
        val body = request.body ?: return ""
        if (body is FormBody) {
            return hashBody(body)
        }
        val contentType = request.header("Content-Type")
        if (contentType != null && isValid(contentType)) {
            return hashBody(body)
        }
        val mediaType = body.contentType()
        if (mediaType != null && isValid(mediaType.toString())) {
            return hashBody(body)
        }
        return ""
    }

    private fun hashBody(body: RequestBody): String {
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.md5().hex()
    }
}
