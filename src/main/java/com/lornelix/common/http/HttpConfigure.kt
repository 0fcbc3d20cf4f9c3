package com.lornelix.common.http

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object HttpConfigure {
    private var dns: Dns = Dns.SYSTEM

    /**
     * System DNS, or DNS over HTTPS once setRequest gave a DoH endpoint.
     */
    fun initDns() {
        val doh = HttpStorage.getDefaultDoh()
        dns = if (doh.isEmpty()) Dns.SYSTEM else DnsOverHttps.Builder()
            .client(OkHttpClient.Builder().addFastTimeOut().build())
            .url(doh.toHttpUrl())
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
        val doh = HttpStorage.getDefaultDoh()
        if (doh.isEmpty()) return ""
        return doh.toHttpUrl().newBuilder()
            .addQueryParameter("name", domain)
            .addQueryParameter("type", "TXT")
            .build()
            .toString()
    }
}
