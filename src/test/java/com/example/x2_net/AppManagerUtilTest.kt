/*
 * Installs packages in Robolectric's package manager and checks the JSON that
 * AppManagerUtil.loadNetworkAppList returns. The expected map shows which packages are listed and
 * which are selected. The test's own package is missing even though it requests INTERNET. The
 * "android" package is listed with no permissions. com.app.offline, which requests only CAMERA, is
 * missing. The blacklisted com.app.missing adds nothing because it is not installed.
 */
package com.example.x2_net

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.example.x2_net.util.AppManagerUtil
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppManagerUtilTest {
    private fun install(name: String, vararg permissions: String) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(*permissions)
            applicationInfo = ApplicationInfo().also { it.packageName = name; it.name = name }
        })
    }

    @Test
    fun listsNetworkAppsWithTheBlacklistSelected() {
        val context = RuntimeEnvironment.getApplication()
        install(context.packageName, Manifest.permission.INTERNET)
        install("android")
        install("com.app.browser", Manifest.permission.INTERNET)
        install("com.app.blocked", Manifest.permission.CAMERA, Manifest.permission.INTERNET)
        install("com.app.offline", Manifest.permission.CAMERA)
        // appBlackList is one shared object, so these names stay in it for later tests in the same
        // sandbox unless they are removed.
        VRayManager.appBlackList += listOf("com.app.blocked", "com.app.missing")

        // associate keeps the last entry when a package name repeats, so a duplicate in the list
        // would not show in the map.
        val apps = JsonParser.parseString(AppManagerUtil.loadNetworkAppList(context)).asJsonArray
            .associate { it.asJsonObject["packageName"].asString to it.asJsonObject["selected"].asBoolean }
        // Only com.app.blocked is selected: it is installed, it requests INTERNET, and it is on
        // the blacklist.
        assertEquals(mapOf("android" to false, "com.app.browser" to false, "com.app.blocked" to true), apps)
    }
}
