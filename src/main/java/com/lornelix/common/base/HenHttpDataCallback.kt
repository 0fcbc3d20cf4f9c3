/*
 * Generic callback delivering typed data on success, or a code and message on failure.
 */
package com.lornelix.common.base

interface HenHttpDataCallback<T> {
    fun onSuccess(data: T)
    fun onFail(code: Int, msg: String)
}
