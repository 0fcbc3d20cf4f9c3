/*
 * Builds a JSON list of installed apps that request the INTERNET permission, plus the core
 * "android" package, leaving out this app itself. Entries whose package names appear in
 * VRayManager.appBlackList are marked selected. hasInternetPermission supplies the permission
 * test, and Gson serializes the result.
 */
package com.example.x2_net.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.example.x2_net.VRayManager
import com.example.x2_net.dto.AppInfo
import com.google.gson.Gson

object AppManagerUtil {

    /**
     * 获取网络应用列表
     * @param ctx Context
     * @return JSON string of the List<AppInfo>
     */
    fun loadNetworkAppList(ctx: Context): String {
        val pm = ctx.packageManager
        val packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        val appListAll: MutableList<AppInfo> = mutableListOf()
        val myAppPackageName = ctx.packageName
        for (packageInfo in packages) {
            // The "android" package is kept even though it fails the permission check.
            if (hasInternetPermission(packageInfo)
                || packageInfo.packageName == "android"
            ) {
                if (packageInfo.packageName == myAppPackageName) continue

                val applicationInfo = packageInfo.applicationInfo!!
                val appName = applicationInfo.loadLabel(pm).toString()
                // The app counts as a system app when the FLAG_SYSTEM bit is set in its flags.
                val isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) > 0
                val appInfo = AppInfo(
                    appName = appName,
                    packageName = packageInfo.packageName,
                    isSystemApp = isSystemApp,
                    selected = false
                )

                appListAll.add(appInfo)
            }
        }
        // select blacklist app
        for (packageName in VRayManager.appBlackList) {
            // A blacklisted name with no installed match is skipped, and only the first match is
            // marked.
            val appSelected = appListAll.find { it.packageName == packageName }
            appSelected?.selected = true
        }
        return Gson().toJson(appListAll)
    }

    private fun hasInternetPermission(packageInfo: PackageInfo): Boolean {
        // A package that requests no permissions has a null array here, so the result is false.
        packageInfo.requestedPermissions?.let {
            for (permission in it) {
                if (permission == android.Manifest.permission.INTERNET) {
                    return true
                }
            }
        }
        return false
    }
}
