/*
 * Wraps the stored lines for JSON storage; a stored object without a list field decodes to an
 * empty list.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

@Serializable
data class HenLineList(
    val list: List<HenLineItem> = emptyList()
)
