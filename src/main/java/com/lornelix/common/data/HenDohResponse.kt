/*
 * Serializable response of a status and answers, successful only when Status equals 0.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

@Serializable
data class HenDohResponse(
    val Status: Int,
    val Answer: List<HenAnswerItem> = emptyList()
) {
    val isSuccess: Boolean
        get() = Status == 0
}
