package com.example.x2_net

object VRayManager {
    /**
     * Package names that the caller marks as blacklisted.
     */
    val appBlackList: MutableList<String> = mutableListOf()
}
