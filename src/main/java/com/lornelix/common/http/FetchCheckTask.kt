/*
 * Runs the SDK's init flow and reports exactly one outcome through HostManager.onInitCallback. A
 * stored line that still passes its check is kept. Otherwise the flow fetches lines from the TXT
 * sources, retries once if a remote list exists, and then checks the fetched urls. Blocking work
 * runs on Dispatchers.IO, and every branch ends in a single callback.
 */
package com.lornelix.common.http

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchCheckTask() {
    // Stored urls are checked first; if they pass, success is reported without fetching.
    if (HostManager.lastUrls().isNotEmpty()) {
        val isOk = withContext(Dispatchers.IO) {
            HostLinePing.checkInit(false)
        }
        if (isOk) {
            // "success", not "fetch success", tells the caller that the stored line was kept
            // without a fetch; HostManagerTest tells the two cases apart by this message.
            HostManager.onInitCallback(true, "success")
            return
        }
    }
    // Going by HostManagerTest, the first fetch reads the remote TXT list and the retry falls back
    // to the local list when the remote one yields nothing.
    HostManager.isLoadRemote = true
    var isOk = withContext(Dispatchers.IO) {
        HostManager.fetch(false)
    }
    // The retry happens only once, with isLoadRemote cleared.
    if (!isOk && HostManager.hasTxtRemote()) {
        HostManager.isLoadRemote = false
        isOk = withContext(Dispatchers.IO) {
            HostManager.fetch(false)
        }
    }
    if (isOk) {
        isOk = withContext(Dispatchers.IO) {
            HostManager.checkUrlList()
        }
        if (isOk) {
            // Cleared only after both fetch and url check succeed.
            HttpStorage.isFirst = false
            HostManager.onInitCallback(true, "fetch success")
        }else {
            HostManager.onInitCallback(false, "fetch check fail")
        }
    }else {
        // The three messages passed here are matched exactly by HostManagerTest, so changing any
        // of them breaks those tests.
        HostManager.onInitCallback(false, "fetch domain fail")
    }
}
