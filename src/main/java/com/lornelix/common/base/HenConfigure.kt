/*
 * Holds process-wide SDK configuration in a singleton: the Application, credentials, debug and
 * environment flags, and a replaceable storage. preInit must run first. It always records the app
 * and debug flag, but only on ARM devices does it also store credentials, initialize storage, load
 * HTTP settings and set up DNS. hasInit gates setHttpBuilder and both setRequest overloads, which
 * silently do nothing until app is set and appId is non-blank. Lazy values such as userAgent read
 * app on first access, so touching them before preInit throws.
 */
package com.lornelix.common.base

import android.app.Application
import com.lornelix.common.http.HenHttp
import com.lornelix.common.http.HttpConfigure
import com.lornelix.common.http.HttpStorage
import com.lornelix.common.util.StorageMk
import com.lornelix.common.util.getVersionName
import com.lornelix.common.util.isArmPlatform
import com.tencent.vasdolly.helper.ChannelReaderUtil
import okhttp3.OkHttpClient

object HenConfigure {
    const val VERSION = "0.1.2"

    /**
     * Built once and cached, e.g. "com.example/1.0/0.1.2 " followed by the system http.agent
     * value.
     */
    val userAgent: String by lazy {
        app.packageName + "/" + app.getVersionName() + "/" + VERSION + " " + System.getProperty("http.agent")
    }

    var isDebug = false
        private set
    lateinit var app: Application
        private set
    val appPackageName by lazy {
        app.packageName
    }
    val versionName by lazy {
        app.getVersionName()
    }
    var isProEnv = true
        private set

    var appId = ""
        private set
    var appKey = ""
        private set
    /**
     * Replace before preInit, since preInit calls init() only on the storage held at that moment.
     */
    var sdkStorage: IStorage = StorageMk()
        private set
    /**
     * Recomputed on every access, falling back to "v1" when no channel is found.
     */
    val channelId: String
        get() = ChannelReaderUtil.getChannel(app) ?: "v1"

    @JvmStatic
    fun setStorage(storage: IStorage) {
        sdkStorage = storage
    }

    @JvmStatic
    fun preInit(
        app: Application,
        appId: String,
        appKey: String,
        isDebug: Boolean = false,
    ) {
        HenConfigure.app = app
        HenConfigure.isDebug = isDebug
        // Only ARM devices get the full SDK setup
        if (!isArmPlatform()) {
            // Because appId stays blank here, hasInit() returns false and every gated setter
            // becomes a no-op.
            return
        }
        HenConfigure.appId = appId
        HenConfigure.appKey = appKey
        sdkStorage.init()
        HttpStorage.loadLocalJson("moEv6iDdx1XUw314HWCR0OmbR/0oeknuGXCxDAq/ipFyzGlGjAIzkXv5sSGnQP+KXMwpBMncOIwIry6zcaG35jBu+NVWlWLN4HFPz1fQ5zKJHBgDAv7pt5hquKRR0JmL")
        HttpConfigure.initDns()
    }

    fun setHttpBuilder(configure: OkHttpClient.Builder.() -> Unit) {
        if (!hasInit()) {
            return
        }
        HenHttp.init(configure)
    }

    @JvmStatic
    fun hasInit() = ::app.isInitialized && appId.isNotBlank()

    @JvmStatic
    fun setRequest(url: String) {
        if (!hasInit()) {
            return
        }
        HttpStorage.setDefaultLogic(url)
    }

    @JvmStatic
    fun setRequest(url: String,doh: String) {
        if (!hasInit()) {
            return
        }
        HttpStorage.setDefaultLogic(url)
        // An empty doh keeps the current DoH setting and skips rebuilding DNS.
        if(doh.isNotEmpty()){
            HttpStorage.setDefaultDoh(doh)
            HttpConfigure.initDns()
        }
    }
}
