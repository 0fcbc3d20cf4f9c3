package com.lornelix.common.data

import kotlinx.serialization.Serializable

/**
 * One line, decoded from a TXT entry "id,name,logic"; logic is a bare host name.
 */
@Serializable
data class HenLineItem(
    val id: String,
    val name: String,
    val logic: String
)
