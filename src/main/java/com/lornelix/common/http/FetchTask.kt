/*
 * Pulls line lists from the TXT sources over DoH, over plain DNS, or over one and then the other.
 * It keeps only the answers that succeeded with data and stores the answer with the most lines
 * through HostManager.lastResponseLine. It returns false only when no source gives a usable
 * answer, and in that case it stores nothing.
 */
package com.lornelix.common.http

import com.lornelix.common.util.LogUtil

/**
 * 从远端拉取数据
 */
internal suspend fun fetchTask(useCache: Boolean) : Boolean {
    // This list is used only for the cache shortcut; the fetched list below shadows the name.
    val list = HostManager.hostLines()
    LogUtil.logE("eLine ======>>>>>> lines = ${list.size}")
    // With useCache, any stored line counts as success and nothing is pulled.
    if (useCache && list.isNotEmpty()) {
        return true
    }else {
        // Once a DoH endpoint is set, plain DNS is never tried, so a failing DoH source alone is
        // enough to return false.
        val list = if (!HttpConfigure.canDns()) {
            val raw3 = HostManager.pullDoh()
            // An entry is usable only with a non-negative duration and non-empty data.
            raw3.filter { it.duration >= 0 && it.data.isNotEmpty() }.apply {
                LogUtil.logE("eLine ======>>>>>> list3 - ${raw3.size} -> ${this.size}")
            }
        }else {
            // A coin flip decides whether DoH or DNS goes first; the other source runs only when
            // the first yields no usable entry.
            val isHead = listOf(true, false).shuffled().first()
            val raw1 = if(isHead) {
                HostManager.pullDoh()
            }else {
                HostManager.pullDns()
            }
            val list1 = raw1.filter { it.duration >= 0 && it.data.isNotEmpty() }.apply {
                LogUtil.logE("eLine ======>>>>>> list1 - ${raw1.size} -> ${this.size}")
            }
            // ifEmpty returns list1 itself when it has entries, so the second source is pulled
            // only inside the lambda.
            list1.ifEmpty {
                val raw2 = if(isHead) {
                    HostManager.pullDns()
                }else {
                    HostManager.pullDoh()
                }
                val list2 = raw2.filter {
                    it.duration >= 0 && it.data.isNotEmpty()
                }.apply {
                    LogUtil.logE("eLine ======>>>>>> list2 - ${raw2.size} -> ${this.size}")
                }
                list2
            }
        }
        if (list.isNotEmpty()) {
            // Keeps the entry with the most data items; on a tie, the earliest wins.
            list.maxByOrNull { it.data.size }?.apply {
                LogUtil.logE("eLine ======>>>>>> min - ${this.duration}")
                HostManager.lastResponseLine(this)
            }
        }else {
            return false
        }
        // Reaching this point means an answer was stored, because maxByOrNull on a non-empty list
        // is never null.
        return true
    }
}
