// Stand-in for React Native's bridge maps and arrays (react-android). The real
// WritableNativeMap/WritableNativeArray are backed by native code that cannot load on a JVM
// (NativeLoader is never initialised there), so these are plain Kotlin collections with the same
// calls. As on the JS side, every number is kept as a Double.
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun isNull(name: String): Boolean
    fun getString(name: String): String?
    fun getInt(name: String): Int
    fun getDouble(name: String): Double
    fun getBoolean(name: String): Boolean
    fun getMap(name: String): ReadableMap?
    fun getArray(name: String): ReadableArray?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putDouble(key: String, value: Double)
    fun putBoolean(key: String, value: Boolean)
    fun putNull(key: String)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
    fun size(): Int
    fun isNull(index: Int): Boolean
    fun getString(index: Int): String?
    fun getInt(index: Int): Int
    fun getDouble(index: Int): Double
    fun getBoolean(index: Int): Boolean
    fun getMap(index: Int): ReadableMap?
    fun getArray(index: Int): ReadableArray?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
    fun pushInt(value: Int)
    fun pushDouble(value: Double)
    fun pushBoolean(value: Boolean)
    fun pushNull()
    fun pushMap(map: ReadableMap?)
    fun pushArray(array: ReadableArray?)
}

class WritableNativeMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    /**
     * A missing key throws NoSuchElementException in this stub, where React Native throws its own
     * NoSuchKeyException, so code that catches that type will not catch this one.
     */
    private fun value(name: String): Any? {
        if (!values.containsKey(name)) throw NoSuchElementException("No such key: $name")
        return values[name]
    }

    override fun hasKey(name: String) = values.containsKey(name)
    override fun isNull(name: String) = values[name] == null
    override fun getString(name: String) = values[name] as String?
    override fun getInt(name: String) = (value(name) as Double).toInt()
    override fun getDouble(name: String) = value(name) as Double
    override fun getBoolean(name: String) = value(name) as Boolean
    override fun getMap(name: String) = values[name] as ReadableMap?
    override fun getArray(name: String) = values[name] as ReadableArray?
    override fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(values.mapValues { plain(it.value) })

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value.toDouble() }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putNull(key: String) { values[key] = null }
    /**
     * This stub accepts any ReadableMap and stores that same object, so later changes to it show
     * through; React Native's WritableNativeMap asserts the value is a native map and fails on
     * other kinds.
     */
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }

    override fun toString() = toHashMap().toString()
}

class WritableNativeArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun isNull(index: Int) = values[index] == null
    override fun getString(index: Int) = values[index] as String?
    override fun getInt(index: Int) = (values[index] as Double).toInt()
    override fun getDouble(index: Int) = values[index] as Double
    override fun getBoolean(index: Int) = values[index] as Boolean
    override fun getMap(index: Int) = values[index] as ReadableMap?
    override fun getArray(index: Int) = values[index] as ReadableArray?
    override fun toArrayList(): ArrayList<Any?> = ArrayList(values.map { plain(it) })

    override fun pushString(value: String?) { values.add(value) }
    override fun pushInt(value: Int) { values.add(value.toDouble()) }
    override fun pushDouble(value: Double) { values.add(value) }
    override fun pushBoolean(value: Boolean) { values.add(value) }
    override fun pushNull() { values.add(null) }
    override fun pushMap(map: ReadableMap?) { values.add(map) }
    override fun pushArray(array: ReadableArray?) { values.add(array) }

    override fun toString() = toArrayList().toString()
}

private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}

object Arguments {
    @JvmStatic fun createMap(): WritableMap = WritableNativeMap()
    @JvmStatic fun createArray(): WritableArray = WritableNativeArray()
}
