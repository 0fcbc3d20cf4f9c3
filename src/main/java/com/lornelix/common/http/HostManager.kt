/*
 * Keeps a list of backend lines and picks the host that API requests go to. Lines come from TXT
 * records fetched over plain DNS or DNS-over-HTTPS. Each Base64 entry is decoded natively into a
 * three-field HenLineItem, the results are sorted by lineOrder, and they are stored through
 * HttpStorage along with the chosen line id and its https host. proceedSdk, called inside an
 * OkHttp interceptor, first tries the default or last stored host. If that throws, it races HEAD
 * pings to the other stored hosts, retries on the first one to answer, and remembers it. init must
 * run after HenConfigure has been initialised.
 */
package com.lornelix.common.http

import android.os.Build
import android.util.Base64
import com.lornelix.common.NativeHenUtil
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.HenInitListener
import com.lornelix.common.data.HenDohResponse
import com.lornelix.common.data.HenDomainTxtItem
import com.lornelix.common.data.HenLineItem
import com.lornelix.common.data.HenLineList
import com.lornelix.common.data.HenResponseLine
import com.lornelix.common.util.LogUtil
import java.io.IOException
import java.net.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.xbill.DNS.Lookup
import org.xbill.DNS.Record
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type

object HostManager {
    private val mainScope = MainScope()
    private var mInitListener: HenInitListener? = null
    private val okHttpClient: OkHttpClient by lazy {
        // Release builds pass Proxy.NO_PROXY so requests ignore any system proxy, while debug
        // builds leave the proxy unset so OkHttp's default proxy selection applies; name
        // resolution comes from HttpConfigure.
        OkHttpClient.Builder().proxy(if (HenConfigure.isDebug) null else Proxy.NO_PROXY).dns(HttpConfigure.getDns()).addFastTimeOut().build()
    }
    private val json: Json by lazy {
        Json {
            isLenient = true
            // Lenient parsing and ignored unknown keys let DoH JSON that carries extra fields
            // still decode into HenDohResponse.
            ignoreUnknownKeys = true
        }
    }
    /**
     * When false, getTxtList reads the local TXT list even if a remote one is stored.
     */
    internal var isLoadRemote = true
    /**
     * Receives the host and the throwable's text whenever a request to a host throws in proceedSdk
     * or walkSdkV2; by default it does nothing.
     */
    var errorDomainLogger: (String, String) -> Unit = { _, _ -> }
    private fun getDefaultSdkHost(): String = HttpStorage.getDefaultLogic()

    fun init(initListener: HenInitListener? = null) {
        mInitListener = initListener
        // Without prior HenConfigure init, the listener gets a failure at once and no fetch
        // starts.
        if (!HenConfigure.hasInit()) return onInitCallback(false, "please pre init")
        fetchCheck()
    }

    internal fun getTxtList(): List<HenDomainTxtItem> {
        return if (hasTxtRemote() && isLoadRemote) {
            LogUtil.logE("eLine ======>>>>>> pull ns remote")
            HttpStorage.getTxtRemote().list
        } else HttpStorage.getTxtLocal().list
    }

    internal fun hasTxtRemote(): Boolean = HttpStorage.getTxtRemote().list.isNotEmpty()
    internal fun hostLines(): List<HenLineItem> = HttpStorage.getLineList().list

    internal fun lastResponseLine(data: HenResponseLine) {
        HttpStorage.setLastTxtDomain(data.domain)
        HttpStorage.setLineList(HenLineList(data.data))
        // Prefers the stored line id if it appears in the new list, else the first line. For
        // example, stored id "b" with lines a,b,c picks b, while an empty or absent id picks a. An
        // empty list leaves the stored line id and logic untouched.
        val last = HttpStorage.getLastLineId().takeIf { it.isNotEmpty() }?.let { id -> data.data.firstOrNull { it.id == id } } ?: data.data.firstOrNull()
        if (last != null) lastLine(last)
    }

    private fun lastLine(line: HenLineItem) {
        HttpStorage.setLastLineId(line.id)
        if (line.logic.isNotEmpty()) HttpStorage.setLastLogic("https://" + line.logic.trimEnd('/'))
    }

    internal fun lastLineUrl(lineUrl: String) {
        if (lineUrl.isNotEmpty()) HttpStorage.setLastLogic(lineUrl)
        // toHttpUrl throws on an empty or malformed string, so callers must pass a full URL.
        // Matching compares the URL's host with each line's logic, so a logic value carrying a
        // trailing slash or path never matches.
        val host = lineUrl.toHttpUrl().host
        val newLine = hostLines().firstOrNull { it.logic == host }
        if (newLine != null) {
            HttpStorage.setLastLineId(newLine.id)
            LogUtil.logE("eLine ======>>>>>> lastLineUrl = ${newLine.id}")
        }
    }

    fun lastUrls(): List<String> = if (HttpStorage.getLastLogic().isEmpty()) emptyList() else listOf(HttpStorage.getLastLogic()).filter { it.isNotEmpty() }
    internal fun lastSdkUrls(): List<String> = hostLines().map { "https://" + it.logic.trimEnd('/') }
    private fun lastSdkUrl(): String = HttpStorage.getLastLogic()

    internal fun onInitCallback(isSuccess: Boolean, message: String) {
        // Only a successful init loads config from HttpStorage, and it does so before the listener
        // is told.
        if (isSuccess) HttpStorage.loadConfig()
        mInitListener?.onCallBack(isSuccess, message)
    }

    private fun fetchCheck() {
        mainScope.launch { fetchCheckTask() }
    }

    internal suspend fun fetch(useCache: Boolean = false): Boolean = coroutineScope { fetchTask(useCache) }

    internal suspend fun pullDns(): List<HenResponseLine> = withContext(Dispatchers.IO) { pullDnsTask() }

    internal suspend fun pullDoh(): List<HenResponseLine> = withContext(Dispatchers.IO) { pullDohTask() }

    /**
     * Runs one blocking lookup per dns-typed item in turn; pullDns moves this work onto the IO
     * dispatcher.
     */
    private fun pullDnsTask(): List<HenResponseLine> = getTxtList().filter { it.type == "dns" }.map { requestDnsTxt(it.domain) }

    /**
     * Unlike pullDnsTask, this queries every item, including dns-typed ones, whose URL getDohUrl
     * builds.
     */
    private fun pullDohTask(): List<HenResponseLine> = getTxtList().map { requestDohTxt(it.domain, getDohUrl(it)) }

    /**
     * For a dns item, domain is a name queried through a random DoH endpoint; for any other type,
     * domain already is the request URL.
     */
    internal fun getDohUrl(data: HenDomainTxtItem): String = if (data.type == "dns") HttpConfigure.randomDohTxtUrl(data.domain) else data.domain

    /**
     * Blocking call. The result's first field is the elapsed milliseconds on success, or a code:
     * -100 for a non-2xx status, -1 when the answer list is empty or not successful, and -200 for
     * a thrown error or a missing body. Quotes are stripped from each answer before decoding, and
     * entries that fail to decode are dropped.
     */
    fun requestDohTxt(domain: String, requestUrl: String): HenResponseLine {
        val current = System.currentTimeMillis()
        try {
            val response = okHttpClient.newCall(Request.Builder().url(requestUrl).build()).execute()
            if (!response.isSuccessful) {
                LogUtil.logE("eLine ======>>>>>> answer oh lines -> ${response.code}->${response.message}")
                response.close()
                return HenResponseLine(-100, domain, emptyList())
            }
            response.body?.let {
                val jsonString = it.string()
                val txt = json.decodeFromString<HenDohResponse>(jsonString)
                if (txt.isSuccess && txt.Answer.isNotEmpty()) {
                    val time = System.currentTimeMillis() - current
                    val items = txt.Answer.mapNotNull { item -> transformCodeTxt(item.data.replace("\"", "")) }.sortedWith(lineOrder)
                    LogUtil.logE("eLine ======>>>>>> answer oh lines -> $time ${items.size}")
                    return HenResponseLine(time, domain, items)
                }
                return HenResponseLine(-1, domain, emptyList())
            }
        } catch (tr: Throwable) {
            tr.printStackTrace()
            LogUtil.logE("eLine ======>>>>>> fetch oh fail " + tr.message)
        }
        return HenResponseLine(-200, domain, emptyList())
    }

    fun requestDnsTxt(domain: String): HenResponseLine {
        val current = System.currentTimeMillis()
        try {
            val lookup = Lookup(domain, Type.TXT)
            // On Android O and later the lookup uses a resolver picked at random from a fixed
            // list, with a 5 second timeout; java.time.Duration needs API 26. Older versions keep
            // dnsjava's default resolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val dns = listOf("", "", "", "", "", "", "").shuffled()
                val resolver = SimpleResolver(dns.first())
                resolver.setTimeout(java.time.Duration.ofSeconds(5))
                lookup.setResolver(resolver)
            }
            val records: Array<Record>? = lookup.run()
            val result = lookup.result
            // The codes follow requestDohTxt: -100 for a failed lookup, -1 for null records, and
            // -200 for a TextParseException on a bad name. Other exceptions propagate to the
            // caller.
            if (result != Lookup.SUCCESSFUL) return HenResponseLine(-100, domain, emptyList())
            records?.let {
                val time = System.currentTimeMillis() - current
                // Each record's rdata text is split on spaces, and every piece is decoded
                // separately, with undecodable pieces dropped.
                val items = records.flatMap { record -> record.rdataToString().split(" ") }.mapNotNull { str -> transformCodeTxt(str) }
                    .sortedWith(lineOrder)
                LogUtil.logE("eLine ======>>>>>> answer nx lines -> $time ${items.size}")
                return HenResponseLine(time, domain, items)
            }
            return HenResponseLine(-1, domain, emptyList())
        } catch (tr: TextParseException) {
            tr.printStackTrace()
            LogUtil.logE("eLine ======>>>>>> fetch nx fail " + tr.message)
        }
        return HenResponseLine(-200, domain, emptyList())
    }

    // TXT entries are Base64 text that the native layer decodes into a comma-separated line.
    private fun transformCodeTxt(txt: String): HenLineItem? {
        if (txt.isEmpty()) return null
        return try {
            // A null from the native decoder, or any exception such as bad Base64, yields null, so
            // one bad entry never aborts the whole list.
            val mask = Base64.decode(txt.toByteArray(), Base64.NO_WRAP)
            val decodeBytes = NativeHenUtil.decode(mask) ?: return null
            transformLine(String(decodeBytes))
        } catch (tr: Exception) {
            LogUtil.logE("eLine ======>>>>>>  code err " + tr.message)
            null
        }
    }

    private fun transformLine(txt: String): HenLineItem? {
        if (txt.isEmpty()) return null
        val array = txt.split(",")
        // Fields beyond the third are ignored; for example, "a,b,c,d" gives a,b,c, while "a,b"
        // gives null.
        return if (array.size >= 3) HenLineItem(array[0], array[1], array[2]) else null
    }

    internal suspend fun checkUrlList(): Boolean = coroutineScope { checkUrlListTask() }

    @Throws(DomainCountException::class)
    fun proceedSdk(chain: Interceptor.Chain, api: String, builder: Request.Builder, useCdn: Boolean): Response {
        val defaultUrl = getDefaultSdkHost()
        val lastUrl = defaultUrl.takeIf { it.isNotEmpty() } ?: lastSdkUrl()
        if (lastUrl.isNotEmpty()) {
            try {
                val request = builder.url("${lastUrl.trimEnd('/')}/$api").build()
                return chain.proceed(request)
            } catch (tr: Throwable) {
                tr.printStackTrace()
                errorDomainLogger.invoke(lastUrl, "$tr")
            }
        }
        val fail = walkSdkV2(chain, lastUrl, api, builder, useCdn, false)
        if (fail == null) throw DomainCountException("")
        LogUtil.logE("eLine ======>>>>>> sdk req = over init")
        return fail
    }

    /**
     * Excludes the host just tried, removes duplicates from the rest, and blocks the interceptor
     * thread on a ping race of up to 3 seconds. Only the single winner is tried, and null means no
     * host answered or the winner threw.
     */
    private fun walkSdkV2(chain: Interceptor.Chain, host: String, api: String, builder: Request.Builder, useCdn: Boolean, useLocal: Boolean): Response? {
        val fails = mutableSetOf(host)
        val urls = lastSdkUrls().minus(host)
        val distinct = urls.distinct()
        if (distinct.isNotEmpty()) {
            val url = runBlocking { selectFastestDomain(distinct) }
            LogUtil.logE("eLine ======>>>>>> sdk walkV2 fast useCdn=$useCdn${distinct.size} | has=${url != null}")
            if (url != null) {
                try {
                    val request = builder.url("${url.trimEnd('/')}/$api").build()
                    val response = chain.proceed(request)
                    // The winner is stored only after chain.proceed returns, so a host that throws
                    // is not remembered.
                    walkSubHostSdkV2(useCdn, url, fails)
                    return response
                } catch (tr: Throwable) {
                    tr.printStackTrace()
                    errorDomainLogger.invoke(url, "$tr")
                }
            }
        }
        LogUtil.logE("eLine ======>>>>>> sdk walkV2 fast fail")
        return null
    }

    private fun walkSubHostSdkV2(useCdn: Boolean, url: String, fails: MutableSet<String>) {
        LogUtil.logE("======>>>>>>sb sub2 set ${fails.size}")
        lastLineUrl(url)
    }

    /**
     * Launches one ping per domain on IO and returns the first domain whose HEAD gets a 2xx.
     * Failed pings send nothing, so if none succeed within 3 seconds the result is null. The
     * finally block cancels the remaining pings whether one won, time ran out or the caller was
     * cancelled.
     */
    internal suspend fun selectFastestDomain(domains: List<String>): String? {
        val channel = Channel<String>()
        val jobs = domains.map { domain ->
            CoroutineScope(Dispatchers.IO).launch { pingIntoChannel(domain, channel) }
        }
        try {
            return withTimeoutOrNull(3.seconds) { receiveFastest(channel) }
        } finally {
            jobs.forEach { it.cancel() }
        }
    }

    /**
     * Wraps OkHttp's async enqueue as a suspend call: a 2xx HEAD to /cache/heartbeat.check resumes
     * with true, while any other status or an IOException resumes with false.
     */
    internal suspend fun pingDomain(domain: String): Boolean = suspendCoroutine { continuation ->
        val pingUrl = "${domain.trimEnd('/')}/cache/heartbeat.check"
        val request = Request.Builder().url(pingUrl).head().build()
        val newCall = okHttpClient.newCall(request)
        newCall.enqueue(pingCallback(continuation))
    }

    private suspend fun pingIntoChannel(domain: String, channel: Channel<String>) {
        if (pingDomain(domain)) channel.send(domain)
    }

    private suspend fun receiveFastest(channel: Channel<String>): String = channel.receive()

    private fun pingCallback(continuation: Continuation<Boolean>) = object : Callback {
        override fun onFailure(call: Call, e: IOException) = continuation.resume(false)

        // use closes the response so that its connection is released after the status is read.
        override fun onResponse(call: Call, response: Response) = response.use { continuation.resume(it.isSuccessful) }
    }
}
