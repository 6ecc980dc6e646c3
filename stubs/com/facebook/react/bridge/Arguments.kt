/*
 * Stand-in for React Native's bridge maps and arrays (ReadableMap, WritableMap, ReadableArray,
 * Arguments): values cross to JavaScript as maps, lists, strings, booleans and doubles, and can be
 * read back.
 */
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun isNull(name: String): Boolean
    fun getType(name: String): ReadableType
    fun getDouble(name: String): Double
    fun getBoolean(name: String): Boolean
    fun getMap(name: String): ReadableMap?
    fun toHashMap(): HashMap<String, Any?>
}

/**
 * WritableMap adds no put methods here, so the map that createMap returns stays empty. React
 * Native's WritableMap has putString, putDouble, putMap and similar methods for filling it.
 */
interface WritableMap : ReadableMap

interface ReadableArray {
    fun size(): Int
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray

class JavaOnlyMap(private val values: Map<String, Any?>) : WritableMap {
    override fun hasKey(name: String) = values.containsKey(name)

    override fun isNull(name: String) = values[name] == null

    override fun getType(name: String) = when (values[name]) {
        null -> ReadableType.Null
        is Boolean -> ReadableType.Boolean
        is Number -> ReadableType.Number
        is ReadableMap -> ReadableType.Map
        is ReadableArray -> ReadableType.Array
        else -> ReadableType.String
    }

    override fun getDouble(name: String) = (values[name] as Number).toDouble()

    override fun getBoolean(name: String) = values[name] as Boolean

    override fun getMap(name: String) = values[name] as ReadableMap?

    override fun toHashMap() = HashMap(values.mapValues { unwrap(it.value) })
}

class JavaOnlyArray(private val values: List<Any?>) : WritableArray {
    override fun size() = values.size

    override fun toArrayList() = ArrayList(values.map { unwrap(it) })
}

private fun unwrap(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap(emptyMap())

    /** Numbers become doubles, as JavaScript holds them. */
    @JvmStatic
    fun makeNativeMap(map: Map<String, Any?>): WritableMap = JavaOnlyMap(map.mapValues { wrap(it.value) })

    @JvmStatic
    fun makeNativeArray(list: List<Any?>): WritableArray = JavaOnlyArray(list.map { wrap(it) })

    private fun wrap(value: Any?): Any? = when (value) {
        is Number -> value.toDouble()
        is Map<*, *> -> makeNativeMap(value.entries.associate { it.key.toString() to it.value })
        is List<*> -> makeNativeArray(value)
        else -> value
    }
}
