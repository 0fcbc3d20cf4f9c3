/*
 * Picks the line to use by pinging HostManager's stored SDK urls, and stores the first one that
 * answers as the last line url, once a network with internet capability is confirmed.
 */
package com.lornelix.common.http

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.network.isNetworkAvailable
import com.lornelix.common.util.LogUtil

/**
 * 检测urlList
 */
internal suspend fun checkUrlListTask() : Boolean {
    // HostManagerTest reaches this case by clearing the internet capability of the active network.
    if(!HenConfigure.app.isNetworkAvailable()) return false
    val hostLines = HostManager.lastSdkUrls()
    LogUtil.logE("eLine ======>>>>>> checkUrlList ${hostLines.size}")
    // With no stored urls there is nothing to ping, so the result is false.
    if (hostLines.isEmpty()) return false
    // Only a line returned by the ping is stored; when none answers, false is returned and the
    // stored line is left unchanged.
    val line = HostLinePing.asyncListPings(hostLines)
    return if (line != null) {
        HostManager.lastLineUrl(line.url)
        LogUtil.logE("eLine ======>>>>>> checkUrlList end")
        true
    } else {
        false
    }
}
