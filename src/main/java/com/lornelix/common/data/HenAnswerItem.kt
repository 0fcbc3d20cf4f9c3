/*
 * Serializable DNS answer record whose property names, including capitalized TTL and Expires, are
 * its serialized keys.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable
import org.xbill.DNS.Type

@Serializable
data class HenAnswerItem(
    val name: String = "",
    val type: Int = Type.TXT,
    val TTL: Int = 0,
    val Expires: String = "",
    val data: String = ""
) {

}
