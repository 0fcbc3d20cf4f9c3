/*
 * Implements IStorage over one SharedPreferences file. init opens the file hen_sdk and rename
 * opens any other name. One of them must run before put or get, because preferences is lateinit.
 * The value's class, or the given KClass, picks the typed preference call.
 */
package com.lornelix.common.util

import android.content.Context
import android.content.SharedPreferences
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.IStorage
import kotlin.reflect.KClass

/**
 * The default IStorage, on the app's SharedPreferences, for the String and Boolean values the SDK stores.
 */
class StorageMk : IStorage {
    private lateinit var preferences: SharedPreferences

    override fun init() = rename("hen_sdk")

    override fun rename(newName: String) {
        preferences = HenConfigure.app.getSharedPreferences(newName, Context.MODE_PRIVATE)
    }

    /**
     * null removes the key. Any other unsupported type throws before apply, so nothing is saved.
     */
    override fun <T : Any> put(key: String, value: T?) {
        val editor = preferences.edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("unsupported type ${value::class}")
        }
        // apply updates the in-memory values at once and writes to disk later, so a get right
        // after a put already sees the value.
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> get(key: String, defValue: T, kClass: KClass<T>?): T = when (kClass ?: defValue::class) {
        String::class -> preferences.getString(key, defValue as String)
        Boolean::class -> preferences.getBoolean(key, defValue as Boolean)
        else -> throw IllegalArgumentException("unsupported type ${defValue::class}")
    } as T
}
