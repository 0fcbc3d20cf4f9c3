/*
 * Holds one app's entry in the network app list; selected is the only var, so it can change after
 * the entry is built.
 */
package com.example.x2_net.dto

data class AppInfo(
    val appName: String,
    val packageName: String,
    val isSystemApp: Boolean,
    var selected: Boolean
)
