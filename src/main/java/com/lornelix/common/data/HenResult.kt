/*
 * Wraps a serializable response carrying a business code, message, payload and an optional
 * TipAction.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

/**
 * isSuccess is computed once at construction, so later reassigning data does not update it.
 */
@Serializable
data class HenResult<T>(
    /**
     * 业务码 200正常
     */
    val code: Int = 200,
    /**
     * 响应消息
     */
    val message: String = "",
    /**
     * 业务数据
     */
    var data: T,
    /**
     * 动作
     */
    val action: TipAction? = null,
){
    /**
     * 是否请求成功
     */
    val isSuccess: Boolean = code == 200 && data != null
}
