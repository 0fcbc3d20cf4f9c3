/*
 * Small helpers that give the app's version name, whether any ABI the device supports starts with
 * arm, and the lowercase hex of a byte array.
 */
package com.lornelix.common.util

import android.content.Context
import android.os.Build

fun Context.getVersionName(): String = try {
    // Both a failed lookup and a null versionName give "".
    packageManager.getPackageInfo(packageName, 0).versionName ?: ""
} catch (e: Exception) {
    ""
}

fun isArmPlatform(): Boolean = Build.SUPPORTED_ABIS.any { it.startsWith("arm") }

/**
 * Each byte prints as two digits and is treated as unsigned, so -1 gives ff and 10 gives 0a.
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
