/*
 * Decides how host names are resolved: over DoH at the stored default endpoint, or through the
 * system resolver. It also builds DoH TXT query urls at that same endpoint. initDns reads the
 * endpoint only when it is called, so lookups follow a new endpoint only after initDns runs again.
 * canDns and randomDohTxtUrl read storage on every call.
 */
package com.lornelix.common.http

import java.net.InetAddress
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object HttpConfigure {
    private var doh: Dns? = null

    /**
     * The clients keep this one Dns: DNS over HTTPS once setRequest gave a DoH endpoint, else the
     * system's. An IP address needs no look-up.
     */
    private val dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val isAddress = ':' in hostname || hostname.all { it.isDigit() || it == '.' }
            // The system resolver is used only when doh is null or the name is an address; a DoH
            // lookup that throws is not retried on the system resolver.
            return doh?.takeUnless { isAddress }?.lookup(hostname) ?: Dns.SYSTEM.lookup(hostname)
        }
    }

    fun initDns() {
        val url = HttpStorage.getDefaultDoh()
        // The DoH client is a plain client with 5-second timeouts, so it resolves the DoH host
        // through the system resolver and not through this Dns.
        doh = if (url.isEmpty()) null else DnsOverHttps.Builder()
            .client(OkHttpClient.Builder().addFastTimeOut().build())
            .url(url.toHttpUrl())
            .build()
    }

    fun getDns(): Dns = dns

    /**
     * Plain DNS may be used: no DoH endpoint is set.
     */
    fun canDns(): Boolean = HttpStorage.getDefaultDoh().isEmpty()

    /**
     * The TXT query of domain in DoH JSON form at the configured DoH endpoint; "" when none is set.
     */
    fun randomDohTxtUrl(domain: String): String {
        val url = HttpStorage.getDefaultDoh()
        if (url.isEmpty()) return ""
        return url.toHttpUrl().newBuilder()
            .addQueryParameter("name", domain)
            .addQueryParameter("type", "TXT")
            .build()
            .toString()
    }
}
