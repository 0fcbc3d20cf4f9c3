// Stand-in for the VasDolly channel helper, which no registry here serves.
// Reads the channel written into the app's installed APK as the entry META-INF/channel, or null.
package com.tencent.vasdolly.helper

import android.content.Context
import java.util.zip.ZipFile

object ChannelReaderUtil {
    /**
     * Real VasDolly reads the signing block or ZIP comment instead.
     */
    fun getChannel(context: Context): String? = try {
        ZipFile(context.applicationInfo.sourceDir).use { apk ->
            apk.getEntry("META-INF/channel")?.let { entry ->
                apk.getInputStream(entry).use { String(it.readBytes()).trim() }
            }
        }?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }
}
