package com.lornelix.common.data

/**
 * One TXT answer; duration is in milliseconds, negative on failure.
 */
data class HenResponseLine(
    val duration: Long,
    val domain: String,
    val data: List<HenLineItem>
)
