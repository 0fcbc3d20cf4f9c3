/*
 * Callback for an HTTP operation without data: success, or failure with a Throwable.
 */
package com.lornelix.common.base

interface HenHttpCallback {
    fun onSuccess()
    fun onFail(e: Throwable)
}
