/*
 * Writes error-level logs under one tag when HenConfigure.isDebug is true and drops them
 * otherwise.
 */
package com.lornelix.common.util

import android.util.Log
import com.lornelix.common.base.HenConfigure

object LogUtil {
    private const val TAG = "HenSdk"

    fun logE(msg: String) {
        if (HenConfigure.isDebug) Log.e(TAG, msg)
    }
}
