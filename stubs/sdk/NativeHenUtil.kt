// Stand-in for the SDK's native library, which the first commit does not hold.
// md5 computes MD5; decode decrypts nothing and hands the bytes back.
package com.lornelix.common

import java.security.MessageDigest

object NativeHenUtil {
    fun md5(bytes: ByteArray): ByteArray? = MessageDigest.getInstance("MD5").digest(bytes)

    fun decode(bytes: ByteArray): ByteArray? = bytes
}
