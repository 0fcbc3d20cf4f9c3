/*
 * Serializable user record holding an id, a creation timestamp and a token.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

@Serializable
data class HenUser(
    val userId: String,
    val userCreatedAt: Long,
    val token: String,
)
