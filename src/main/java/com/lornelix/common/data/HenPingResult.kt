package com.lornelix.common.data

/**
 * duration is in milliseconds, negative on failure.
 */
data class HenPingResult(
    val url: String,
    val duration: Int
)
