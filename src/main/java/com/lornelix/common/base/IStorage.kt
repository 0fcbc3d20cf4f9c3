/*
 * Key-value storage contract; HenConfigure defaults to StorageMk and calls init() inside preInit.
 */
package com.lornelix.common.base

import kotlin.reflect.KClass

interface IStorage {

    fun init()
    fun rename(newName: String)
    fun <T : Any> put(key: String, value: T?)
    fun <T : Any> get(key: String, defValue: T, kClass: KClass<T>? = null): T
}
