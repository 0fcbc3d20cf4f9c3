/*
 * Stores settings and line state as strings and booleans, with lists encoded as JSON. The local
 * TXT list comes from a Base64 config that is decoded natively. loadConfig fills the remote list
 * in the background through HenHttp. Every read goes to storage, so a value written by one call is
 * seen by the next.
 */
package com.lornelix.common.http

import android.util.Base64
import com.lornelix.common.NativeHenUtil
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.data.HenConfig
import com.lornelix.common.data.HenDomainTxtList
import com.lornelix.common.data.HenLineList
import com.lornelix.common.data.HenResult
import com.lornelix.common.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * The SDK's state, kept in HenConfigure.sdkStorage.
 */
object HttpStorage {
    private const val KEY_DEFAULT_LOGIC = "hen_default_logic"
    private const val KEY_DEFAULT_DOH = "hen_default_doh"
    private const val KEY_TXT_LOCAL = "hen_txt_local"
    private const val KEY_TXT_REMOTE = "hen_txt_remote"
    private const val KEY_LINE_LIST = "hen_line_list"
    private const val KEY_LAST_TXT_DOMAIN = "hen_last_txt_domain"
    private const val KEY_LAST_LINE_ID = "hen_last_line_id"
    private const val KEY_LAST_LOGIC = "hen_last_logic"
    private const val KEY_IS_FIRST = "hen_is_first"

    /**
     * Lets the server's config, or stored JSON, carry fields that the data classes lack without
     * the decode failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A getter rather than a cached value, so a storage set later through HenConfigure.setStorage
     * is used at once; HenConfigureTest relies on this.
     */
    private val storage get() = HenConfigure.sdkStorage

    /**
     * A missing key reads as "", which the getters here treat as unset.
     */
    private fun getString(key: String): String = storage.get(key, "")
    /**
     * An empty string gives the default; malformed JSON makes decodeFromString throw instead of
     * returning the default.
     */
    private inline fun <reified T> getJson(key: String, default: T): T = getString(key).let { if (it.isEmpty()) default else json.decodeFromString(it) }
    private inline fun <reified T> putJson(key: String, value: T) = storage.put(key, json.encodeToString(value))

    /**
     * data: Base64 of the natively encoded HenConfig JSON; what does not decode leaves the local
     * TXT list empty.
     */
    fun loadLocalJson(data: String) {
        val config = try {
            // A bad Base64 string fails through the catch, and a null from NativeHenUtil.decode
            // gives a null config; either way the local list ends up empty.
            val bytes = NativeHenUtil.decode(Base64.decode(data, Base64.NO_WRAP))
            bytes?.let { json.decodeFromString<HenConfig>(String(it)) }
        } catch (e: Exception) {
            LogUtil.logE("local json fail " + e.message)
            null
        }
        // Written in every case, so a config that fails to decode also clears a local list stored
        // earlier.
        putJson(KEY_TXT_LOCAL, HenDomainTxtList(config?.txtDomains ?: emptyList()))
    }

    fun setDefaultLogic(url: String) = storage.put(KEY_DEFAULT_LOGIC, url)
    fun getDefaultLogic(): String = getString(KEY_DEFAULT_LOGIC)
    fun setDefaultDoh(doh: String) = storage.put(KEY_DEFAULT_DOH, doh)
    fun getDefaultDoh(): String = getString(KEY_DEFAULT_DOH)

    fun getTxtLocal(): HenDomainTxtList = getJson(KEY_TXT_LOCAL, HenDomainTxtList())
    fun getTxtRemote(): HenDomainTxtList = getJson(KEY_TXT_REMOTE, HenDomainTxtList())

    fun getLineList(): HenLineList = getJson(KEY_LINE_LIST, HenLineList())
    fun setLineList(lines: HenLineList) = putJson(KEY_LINE_LIST, lines)

    fun setLastTxtDomain(domain: String) = storage.put(KEY_LAST_TXT_DOMAIN, domain)
    fun getLastLineId(): String = getString(KEY_LAST_LINE_ID)
    fun setLastLineId(id: String) = storage.put(KEY_LAST_LINE_ID, id)
    fun getLastLogic(): String = getString(KEY_LAST_LOGIC)
    fun setLastLogic(logic: String) = storage.put(KEY_LAST_LOGIC, logic)

    /**
     * True until the first fetch succeeds.
     */
    var isFirst: Boolean
        get() = storage.get(KEY_IS_FIRST, true)
        set(value) = storage.put(KEY_IS_FIRST, value)

    /**
     * Asks the SDK server for its config off the main thread; its txtDomains become the remote TXT list.
     */
    fun loadConfig() {
        // A new scope is made on every call and tied to no lifecycle, so loadConfig returns before
        // the request is sent; HostManagerTest polls with await until the remote list appears.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // HenHttp's interceptor passes on only the path and query, so this request does
                // not go to localhost.
                val request = Request.Builder().url("https://localhost/sdk/config").build()
                val body = HenHttp.okHttpClient.newCall(request).execute().use { it.body?.string() ?: "" }
                val result = json.decodeFromString<HenResult<HenConfig>>(body)
                // A reply that is not a success, or that fails to parse, leaves the stored remote
                // list as it was.
                if (result.isSuccess) putJson(KEY_TXT_REMOTE, HenDomainTxtList(result.data.txtDomains))
            } catch (e: Exception) {
                LogUtil.logE("load config fail " + e.message)
            }
        }
    }
}
