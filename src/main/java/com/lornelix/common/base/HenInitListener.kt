/*
 * Single callback reporting whether initialization succeeded, with an accompanying message.
 */
package com.lornelix.common.base

interface HenInitListener {
    fun onCallBack(isSuccess: Boolean, msg: String)
}
