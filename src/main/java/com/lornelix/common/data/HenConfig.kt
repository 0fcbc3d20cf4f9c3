/*
 * Serializable settings with a day count, default 7, and TXT domain items.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

@Serializable
data class HenConfig(
     val userCreatedAtDays: Int = 7,
     val txtDomains : List<HenDomainTxtItem> = emptyList()
)
