package com.lornelix.common.data

import kotlinx.serialization.Serializable

/**
 * type "dns": domain is a name whose TXT records are looked up; any other type: domain is a DoH
 * JSON URL.
 */
@Serializable
data class HenDomainTxtItem(
    val domain: String,
    val type: String
)
