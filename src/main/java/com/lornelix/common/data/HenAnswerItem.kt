package com.lornelix.common.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON keys that are missing still deserialize. TTL and Expires
 * match their JSON key names.
 */
@Serializable
data class HenAnswerItem(
    val name: String = "",
    val type: Int = 16,
    val TTL: Int = 0,
    val Expires: String = "",
    val data: String = ""
) {

}
