/*
 * Wraps the TXT domain list for JSON storage; a stored object without a list field decodes to an
 * empty list.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

@Serializable
data class HenDomainTxtList(
    val list: List<HenDomainTxtItem> = emptyList()
)
