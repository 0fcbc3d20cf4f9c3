/*
 * Tests HenConfigure's pre-init, request settings, storage swap and app info under Robolectric.
 * resetSdk runs before each test, so every test starts with an empty appId and a fresh StorageMk.
 * Reads straight after preInit work, which shows that a successful preInit leaves the storage
 * usable.
 */
package com.lornelix.common

import android.app.Application
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.IStorage
import com.lornelix.common.http.HttpConfigure
import com.lornelix.common.http.HttpStorage
import com.lornelix.common.util.StorageMk
import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

/** Puts the SDK's objects, which outlive a test in Robolectric's sandbox, back as a new process has them. */
fun resetSdk() {
    ReflectionHelpers.setStaticField(HenConfigure::class.java, "appId", "")
    // A new StorageMk cannot be read until init or rename has run, so a read right after preInit
    // shows that preInit prepared the storage.
    HenConfigure.setStorage(StorageMk())
}

val app: Application get() = RuntimeEnvironment.getApplication()

@RunWith(RobolectricTestRunner::class)
class HenConfigureTest {
    @Before
    fun setUp() = resetSdk()

    @Test
    fun preInitOnArmInitialisesAndKeepsRequestSettings() {
        HenConfigure.preInit(app, "id", "key")
        assertTrue(HenConfigure.hasInit())
        assertTrue(HttpStorage.getTxtLocal().list.isEmpty())
        // No DoH endpoint is stored yet, so plain DNS is allowed.
        assertTrue(HttpConfigure.canDns())
        HenConfigure.setRequest("https://api.example")
        assertEquals("https://api.example", HttpStorage.getDefaultLogic())
        HenConfigure.setRequest("https://other.example", "https://doh.example/dns-query")
        // An empty DoH argument keeps the stored endpoint, while the logic url is still replaced.
        HenConfigure.setRequest("https://third.example", "")
        assertEquals("https://third.example", HttpStorage.getDefaultLogic())
        assertEquals("https://doh.example/dns-query", HttpStorage.getDefaultDoh())
        assertFalse(HttpConfigure.canDns())
        assertEquals("https://doh.example/dns-query?name=a.example&type=TXT", HttpConfigure.randomDohTxtUrl("a.example"))
    }

    @Test
    fun preInitWithoutArmStaysUninitialised() {
        // No ABI here starts with arm.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        HenConfigure.preInit(app, "id", "key")
        assertFalse(HenConfigure.hasInit())
        HenConfigure.setRequest("https://api.example")
        // The builder throws if it is ever run, so the test passing shows that the builder was not
        // applied.
        HenConfigure.setHttpBuilder { error("not applied") }
        // A separate, freshly initialised StorageMk reads the hen_sdk file directly;
        // "hen_default_logic" is HttpStorage's key for the logic url, so "" shows that setRequest
        // stored nothing.
        val storage = StorageMk().apply { init() }
        assertEquals("", storage.get("hen_default_logic", ""))
    }

    @Test
    fun setStorageKeepsStateInTheAppsStorage() {
        // values is the map behind the app's own storage; finding the url in it shows that
        // setRequest writes through a storage that was set before preInit.
        val values = mutableMapOf<String, Any?>()
        HenConfigure.setStorage(object : IStorage {
            override fun init() {}
            override fun rename(newName: String) {}
            override fun <T : Any> put(key: String, value: T?) { values[key] = value }
            @Suppress("UNCHECKED_CAST")
            override fun <T : Any> get(key: String, defValue: T, kClass: KClass<T>?) = values[key] as T? ?: defValue
        })
        HenConfigure.preInit(app, "id", "key")
        HenConfigure.setRequest("https://api.example")
        assertTrue("https://api.example" in values.values)
    }

    @Test
    fun appInfoAndChannel() {
        HenConfigure.preInit(app, "id", "key")
        // Robolectric's default package reports no version name here.
        assertEquals("", HenConfigure.versionName)
        assertTrue(HenConfigure.userAgent.startsWith("org.robolectric.default//" + HenConfigure.VERSION))
        assertEquals("v1", HenConfigure.channelId)
    }

    @Test
    fun initBeforePreInitAsksForPreInit() {
        // resetSdk in setUp clears appId and no preInit follows, so init answers false with this
        // message.
        assertEquals(false to "please pre init", initSdk())
    }
}
