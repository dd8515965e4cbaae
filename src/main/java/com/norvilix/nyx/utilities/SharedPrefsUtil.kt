package com.norvilix.nyx.utilities

import android.content.SharedPreferences
import com.google.gson.Gson
import javax.inject.Inject

/**
 * Reads and writes the "react-native" preferences file (DataModule's SharedPreferences), the same
 * file JS writes to. Objects are stored as Gson JSON strings.
 */
class SharedPrefsUtil @Inject constructor(private val sharedPreferences: SharedPreferences) {

    private val gson = Gson()

    fun writeString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun writeLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    fun writeBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun writeObject(key: String, value: Any) {
        writeString(key, gson.toJson(value))
    }

    fun <T> readObject(key: String, clazz: Class<T>): T? {
        return try {
            gson.fromJson(sharedPreferences.getString(key, null) ?: return null, clazz)
        } catch (e: Exception) {
            null
        }
    }

    fun readBoolean(key: String): Boolean = sharedPreferences.getBoolean(key, false)
}
