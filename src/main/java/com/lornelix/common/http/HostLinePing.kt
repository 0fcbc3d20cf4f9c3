/*
 * Checks whether hosts are reachable by sending a HEAD request for a heartbeat path through one
 * shared OkHttp client. ping makes one blocking request and reports failure as a negative
 * duration. asyncPings runs ping concurrently, and checkInit and checkList reduce its results to
 * whether every host answered. asyncListPings races the pings, returns the first host with a
 * positive duration and cancels the rest.
 */
package com.lornelix.common.http

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.data.HenPingResult
import com.lornelix.common.util.LogUtil
import java.net.Proxy
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import okhttp3.OkHttpClient
import okhttp3.Request

object HostLinePing {
    /**
     * Built on first use and shared by every ping. In debug builds the proxy is left unset,
     * otherwise requests bypass any proxy.
     */
    private val okHttpClient by lazy {
        val builder = OkHttpClient.Builder().run {
            proxy(if (HenConfigure.isDebug) null else Proxy.NO_PROXY)
            dns(HttpConfigure.getDns())
        }
        builder.addFastTimeOut()
            .build()
    }

    /**
     * 检查上次使用的线路是否全部可用
     */
    suspend fun checkInit(isFirst: Boolean = false) = coroutineScope {
        LogUtil.logE("ePing checkInit ---- start")
        val urls = HostManager.lastUrls()
        return@coroutineScope if (urls.isEmpty()) {
            false
        } else {
            val results = asyncPings(urls)
            // A host counts only if its duration is non-negative, meaning ping got a successful
            // response, so one -200 among three hosts gives false. An empty list also gives false,
            // and isFirst only appears in the log.
            val allAnswered = results.filter { it.duration >= 0 }.size == urls.size
            LogUtil.logE("ePing checkInit ----${urls} -> ${results}")
            LogUtil.logE("ePing checkInit ---- ${isFirst} ${urls.size} -> ${allAnswered}")
            allAnswered
        }
    }

    suspend fun checkList(urls: List<String>) = coroutineScope {
        if (urls.isEmpty()) {
            return@coroutineScope false
        } else {
            val results = asyncPings(urls)
            val allAnswered = results.filter {
                it.duration >= 0
            }.size == urls.size

            LogUtil.logE("ePing checkList ---- t ${urls.size} -> ${allAnswered}")
            return@coroutineScope allAnswered
        }
    }

    /**
     * 无序请求
     */
    suspend fun asyncPings(domains: List<String>) = coroutineScope {
        LogUtil.logE("ePing start - ${domains.size}")
        // awaitAll returns results in the same order as domains, whichever finishes first.
        val result: List<HenPingResult> = domains.map { domain ->
            async {
                ping(domain)
            }
        }.awaitAll()
        LogUtil.logE("ePing end  - ${result != null}")
        return@coroutineScope result
    }

    /**
     * 优选
     */
    suspend fun asyncListPings(domains: List<String>) = coroutineScope {
        LogUtil.logE("ePings start - ${domains.size}")
        val reqs = domains.map {
            async {
                ping(it)
            }
        }
        var res: HenPingResult? = null
        val pending = ConcurrentLinkedQueue(reqs)
        try {
            var count = 0
            // Each round takes whichever pending ping finishes first and removes it so it cannot
            // win again. A result is kept only if its duration is above zero, so a 0 ms answer is
            // skipped here though the check methods accept it. count caps the rounds at the list
            // size, after which the result is null.
            while (res == null && !pending.isEmpty() && count < domains.size) {
                res = select<HenPingResult?> {
                    pending.forEach {
                        it.onAwait { r ->
                            pending.remove(it)
                            count++
                            if (r.duration > 0) r else null
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 异常时返回已得到的结果
        } finally {
            // Pings still running after a winner is found or an exception occurs are cancelled.
            for (d in reqs) {
                if (!d.isCompleted) d.cancel()
            }
        }
        LogUtil.logE("ePings end  - ${res != null}")
        return@coroutineScope res
    }

    fun ping(domain: String): HenPingResult {
        val result = try {
            // Trailing slashes are dropped so "host/" becomes "host/cache/heartbeat.check".
            val base = domain.trimEnd('/')
            val url = "${base}/cache/heartbeat.check"
            val req = Request.Builder().url(url).head().build()
            val call = okHttpClient.newCall(req)
            call.execute().use { response ->
                if (response.isSuccessful) {
                    // Latency is OkHttp's receive time minus send time. A non-2xx response maps to
                    // -200 and any thrown error to -1000.
                    response.receivedResponseAtMillis - response.sentRequestAtMillis
                } else {
                    -200L
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            -1000L
        }.toInt()
        LogUtil.logE("ePing req - end --> ${result}")
        return HenPingResult(domain, result)
    }
}
