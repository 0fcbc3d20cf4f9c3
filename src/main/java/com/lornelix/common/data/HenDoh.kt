package com.lornelix.common.data

import java.net.InetAddress

data class HenDoh(
    val id: String,
    val name: String,
    val url: String,
    var ips : List<String> = emptyList(),
    var isSelected : Boolean = false
) {
    // Resolves the configured IPs; null when none are given or any fails to resolve
    fun getDohHosts(): List<InetAddress>? = try {
        // takeIf turns an empty list into null, so callers handle one "no hosts" case.
        ips.map { InetAddress.getByName(it) }.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }
}
