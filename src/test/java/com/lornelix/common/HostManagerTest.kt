/*
 * Drives HostManager, HostLinePing and HenHttp end to end against SdkServers. It covers TXT
 * lookups over DNS and DoH, the init flow with its messages, line pings, signed request routing,
 * and failover between lines. setUp resets and pre-initialises the SDK, gives the active network
 * internet capability, and stores a local TXT list naming lines.test. That name serves both lines.
 * initSdk and await poll instead of blocking, because init answers through a listener and the
 * remote config loads in the background.
 */
package com.lornelix.common

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.HenInitListener
import com.lornelix.common.data.HenConfig
import com.lornelix.common.data.HenDomainTxtItem
import com.lornelix.common.data.HenLineItem
import com.lornelix.common.data.HenLineList
import com.lornelix.common.http.DomainCountException
import com.lornelix.common.http.HenHttp
import com.lornelix.common.http.HostLinePing
import com.lornelix.common.http.HostManager
import com.lornelix.common.http.HttpConfigure
import com.lornelix.common.http.HttpStorage
import com.lornelix.common.util.hex
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.SdkServers

/** Runs HostManager.init as an app does, idling the main looper until the listener answers. */
fun initSdk(): Pair<Boolean, String> {
    // Stays null until the listener answers; if 30 seconds pass without an answer, answer!!
    // throws.
    var answer: Pair<Boolean, String>? = null
    HostManager.init(object : HenInitListener {
        override fun onCallBack(isSuccess: Boolean, msg: String) { answer = isSuccess to msg }
    })
    val deadline = System.currentTimeMillis() + 30_000
    while (answer == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return answer!!
}

/**
 * Returns quietly at the 10-second deadline and leaves the failure to the assertion that follows.
 */
fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
}

@RunWith(RobolectricTestRunner::class)
class HostManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own servers, closed in
     * tearDown.
     */
    private val servers = SdkServers()
    private val line1 = HenLineItem("1", "one", "127.0.0.2")
    private val line2 = HenLineItem("2", "two", "127.0.0.3")

    @Before
    fun setUp() {
        resetSdk()
        HenConfigure.preInit(app, "id", "key")
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // Encodes the config as JSON and then as Base64, the form that loadLocalJson takes.
        val config = Json.encodeToString(HenConfig(txtDomains = listOf(HenDomainTxtItem("lines.test", "dns"))))
        HttpStorage.loadLocalJson(Base64.encodeToString(config.toByteArray(), Base64.NO_WRAP))
        // Served as line2 then line1; lineOrder restores line1, line2, as the TXT test asserts.
        servers.txt["lines.test"] = listOf(line2, line1).map(SdkServers::entry)
    }

    @After
    fun tearDown() = servers.close()

    @Test
    fun firstRunOverDnsStoresTheFastestLineAndLoadsTheRemoteConfig() {
        servers.startHost(line1.logic)
        servers.startHost(line2.logic)
        // The server's config names remote.test; HttpStorage's remote list gets this value some
        // time after init, hence the await.
        servers.txtDomains = listOf(HenDomainTxtItem("remote.test", "dns"))
        assertTrue(HttpStorage.isFirst)
        assertEquals(true to "fetch success", initSdk())
        val url = HostManager.lastUrls().single()
        // Both lines answer, so either one may be stored; the id check that follows pairs .2 with
        // id 1 and .3 with id 2.
        assertTrue(url in listOf("https://127.0.0.2", "https://127.0.0.3"))
        assertEquals(if (url.endsWith(".2")) "1" else "2", HttpStorage.getLastLineId())
        assertFalse(HttpStorage.isFirst)
        await { HttpStorage.getTxtRemote().list.isNotEmpty() }
        assertEquals(servers.txtDomains, HttpStorage.getTxtRemote().list)
    }

    @Test
    fun firstRunOverDoh() {
        servers.startHost(line1.logic)
        // A DoH endpoint makes canDns false, so only pullDoh runs and one started line is enough.
        HenConfigure.setRequest("", servers.dohUrl)
        assertEquals(true to "fetch success", initSdk())
        assertEquals(listOf("https://127.0.0.2"), HostManager.lastUrls())
        assertEquals("1", HttpStorage.getLastLineId())
    }

    @Test
    fun storedLineThatAnswersIsKeptAndOneThatDoesNotIsFetchedAgain() {
        servers.startHost(line1.logic)
        servers.startHost(line2.logic)
        assertEquals(true to "fetch success", initSdk())
        val stored = HostManager.lastUrls().single()
        // With every TXT name gone, success can come only from the stored line passing its check.
        servers.txt.clear()
        assertEquals(true to "success", initSdk())
        servers.txt["lines.test"] = listOf(line1, line2).map(SdkServers::entry)
        // Stopping the stored line's host makes its check fail, so init fetches again and stores
        // the other line.
        servers.stopHost(stored.removePrefix("https://"))
        assertEquals(true to "fetch success", initSdk())
        assertEquals(listOf("https://127.0.0.2", "https://127.0.0.3").minus(stored), HostManager.lastUrls())
    }

    @Test
    fun remoteTxtListIsReadFirstAndTheLocalListOnceWhenItYieldsNothing() {
        val line3 = HenLineItem("3", "three", "127.0.0.4")
        listOf(line1, line3).forEach { servers.startHost(it.logic) }
        // remote.test lists only line3, but the first init runs before the remote list is loaded.
        servers.txtDomains = listOf(HenDomainTxtItem("remote.test", "dns"))
        servers.txt["remote.test"] = listOf(SdkServers.entry(line3))
        assertEquals(true to "fetch success", initSdk())
        await { HttpStorage.getTxtRemote().list.isNotEmpty() }
        // The first init read lines.test, where only line1's host was up, so it stored line1;
        // stopping line1 makes that stored line fail its check.
        servers.stopHost(line1.logic)
        // The remote list is loaded by now, so this fetch reads remote.test and stores line3 at
        // 127.0.0.4.
        assertEquals(true to "fetch success", initSdk())
        assertEquals(listOf("https://127.0.0.4"), HostManager.lastUrls())
        // With remote.test gone, the first fetch yields nothing and the retry on the local list
        // finds line1 again.
        servers.txt.remove("remote.test")
        servers.stopHost(line3.logic)
        servers.startHost(line1.logic)
        assertEquals(true to "fetch success", initSdk())
        assertEquals(listOf("https://127.0.0.2"), HostManager.lastUrls())
    }

    @Test
    fun failuresGiveTheirMessages() {
        // No TXT name has entries, so no fetch finds a line.
        servers.txt.clear()
        assertEquals(false to "fetch domain fail", initSdk())
        servers.txt["lines.test"] = listOf(SdkServers.entry(line1))
        servers.startHost(line1.logic)
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // The fetch still succeeds without the internet capability, but the url check then fails,
        // which gives the check message instead of the domain message.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals(false to "fetch check fail", initSdk())
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // The network is back, but the only listed line no longer answers its ping.
        servers.stopHost(line1.logic)
        assertEquals(false to "fetch check fail", initSdk())
        // Failures never clear isFirst.
        assertTrue(HttpStorage.isFirst)
    }

    @Test
    fun txtRequestsDecodeLinesInOrderAndMarkFailures() {
        HenConfigure.setRequest("", servers.dohUrl)
        // empty.test exists but has no entries.
        servers.txt["empty.test"] = emptyList()
        // The url decides what is looked up: the cases below pass "x" as the first argument, and
        // their results still depend on the name in the url.
        val doh = HostManager.requestDohTxt("lines.test", HttpConfigure.randomDohTxtUrl("lines.test"))
        assertEquals(listOf(line1, line2), doh.data)
        assertTrue(doh.duration >= 0)
        assertEquals(listOf(line1, line2), HostManager.requestDnsTxt("lines.test").data)
        // The values asserted here are as follows. Over DoH, a name with no entries or empty
        // entries gives -1, a url without the name query gives -100, and a closed server gives
        // -200. Over DNS, every failing case gives -100, including a closed server.
        assertEquals(-1L, HostManager.requestDohTxt("x", HttpConfigure.randomDohTxtUrl("missing.test")).duration)
        assertEquals(-1L, HostManager.requestDohTxt("x", HttpConfigure.randomDohTxtUrl("empty.test")).duration)
        assertEquals(-100L, HostManager.requestDohTxt("x", servers.dohUrl).duration)
        assertEquals(-100L, HostManager.requestDnsTxt("missing.test").duration)
        assertEquals(-100L, HostManager.requestDnsTxt("empty.test").duration)
        servers.close()
        assertEquals(-200L, HostManager.requestDohTxt("x", HttpConfigure.randomDohTxtUrl("lines.test")).duration)
        assertEquals(-100L, HostManager.requestDnsTxt("lines.test").duration)
    }

    @Test
    fun pingsAnswerOnlyForLinesThatAnswer() = runBlocking {
        servers.startHost(line1.logic)
        val up = "https://127.0.0.2"
        val down = "https://127.0.0.3"
        // One url that does not answer is enough to make checkList false.
        assertTrue(HostLinePing.checkList(listOf(up)))
        assertFalse(HostLinePing.checkList(listOf(up, down)))
        // asyncListPings passes over the url that does not answer and returns the one that does;
        // it returns null when none answers.
        assertEquals(up, HostLinePing.asyncListPings(listOf(down, up))?.url)
        assertNull(HostLinePing.asyncListPings(listOf(down)))
        // checkInit follows the stored last logic url.
        HttpStorage.setLastLogic(up)
        assertTrue(HostLinePing.checkInit())
        HttpStorage.setLastLogic(down)
        assertFalse(HostLinePing.checkInit())
    }

    @Test
    fun sdkRequestGoesToTheDefaultHostSignedThroughTheAppsBuilder() {
        val host = servers.startHost(line1.logic)
        // One-argument setRequest sets only the default logic url, and the request arrives at that
        // host.
        HenConfigure.setRequest("https://127.0.0.2")
        // The app's header reaching the host shows that this builder was applied to HenHttp's
        // client.
        HenConfigure.setHttpBuilder { addInterceptor { it.proceed(it.request().newBuilder().header("X-App", "on").build()) } }
        HenHttp.okHttpClient.newCall(Request.Builder().url("https://localhost/api/list?b=2&a=1").build()).execute().close()
        val request = host.takeRequest()
        assertEquals("/api/list?b=2&a=1", request.path)
        assertEquals("on", request.getHeader("X-App"))
        // The signed string is the lowercase method, the path, the query sorted by key (b=2&a=1
        // becomes a=1&b=2), the ts header and two empty fields; sign is the MD5 of that string in
        // lowercase hex.
        val signed = "get|/api/list|a=1&b=2|${request.getHeader("ts")}||"
        assertEquals(MessageDigest.getInstance("MD5").digest(signed.toByteArray()).hex(), request.getHeader("sign"))
    }

    @Test
    fun sdkRequestFailsOverToTheFastestOtherLine() {
        servers.startHost(line2.logic)
        // Two lines are stored, and the last logic points at the first line, whose host was never
        // started.
        HttpStorage.setLineList(HenLineList(listOf(line1, line2)))
        HttpStorage.setLastLogic("https://127.0.0.2")
        val failed = mutableListOf<String>()
        // Records the url of every line that fails.
        HostManager.errorDomainLogger = { host, _ -> failed += host }
        val call = { HenHttp.okHttpClient.newCall(Request.Builder().url("https://localhost/api").build()).execute().body!!.string() }
        assertEquals("ok", call())
        assertEquals(listOf("https://127.0.0.2"), failed)
        assertEquals("https://127.0.0.3" to "2", HttpStorage.getLastLogic() to HttpStorage.getLastLineId())
        servers.stopHost(line2.logic)
        // With no line answering, the call throws DomainCountException, which is an IOException.
        assertThrows(DomainCountException::class.java) { call() }
    }
}
