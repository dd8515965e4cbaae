// Stand-in for React Native's ReactNativeHost (react-android) and for the JS side that calls the
// native modules. react-android's bridge is native code that cannot load on a JVM, and there is
// no JS bundle here, so this host plays the part of JS: it creates the app's packages' modules
// with one ReactApplicationContext, calls a @ReactMethod by module and method name with JSON
// arguments on the main thread, supplies the Callback/Promise, and hands each callback, promise
// result and emitted device event to `listener` as one printable line (and records it).
package com.facebook.react

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import java.lang.reflect.InvocationTargetException
import java.util.Collections

abstract class ReactNativeHost(val application: Application) {

    /**
     * Public here; React Native declares getPackages protected.
     */
    abstract fun getPackages(): List<ReactPackage>

    /** Receives one printable line per callback, promise result and emitted event. */
    @Volatile var listener: ((String) -> Unit)? = null

    private val _events = Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())

    /** Emitted device events (name, plain data), oldest first. */
    val events: List<Pair<String, Any?>> get() = synchronized(_events) { _events.toList() }

    val reactApplicationContext: ReactApplicationContext by lazy {
        ReactApplicationContext(application).also { context ->
            context.eventSink = { name, data ->
                val plain = toJs(data)
                _events.add(name to plain)
                listener?.invoke("event $name → ${printable(plain)}")
            }
        }
    }

    private val modules: Map<String, NativeModule> by lazy {
        val byName = LinkedHashMap<String, NativeModule>()
        getPackages().flatMap { it.createNativeModules(reactApplicationContext) }.forEach { module ->
            check(byName.put(module.getName(), module) == null) { "Two native modules are named ${module.getName()}" }
        }
        byName
    }

    fun module(name: String): NativeModule =
        modules[name] ?: throw IllegalArgumentException("No native module named $name")

    /** Calls `module.method` with the JSON array `jsonArgs`, as JS would. */
    fun invoke(module: String, method: String, jsonArgs: String): JsCall {
        val target = module(module)
        val javaMethod = target.javaClass.methods.singleOrNull {
            it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: throw IllegalArgumentException("$module has no @ReactMethod $method")
        val call = JsCall("$module.$method", this)
        val jsArgs = JsonParser.parseString(jsonArgs).asJsonArray
        val types = javaMethod.parameterTypes
        val expected = types.count { it != Callback::class.java && it != Promise::class.java }
        require(jsArgs.size() == expected) { "$module.$method got ${jsArgs.size()} arguments, expected $expected" }
        var next = 0
        val args = types.map { type ->
            when (type) {
                Callback::class.java -> call.callback()
                Promise::class.java -> call.promise()
                else -> fromJson(jsArgs[next++], type, "$module.$method")
            }
        }.toTypedArray()
        val run = {
            try {
                javaMethod.invoke(target, *args)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            call.returned = true
        }
        // Runs the method on the main looper, at once when already there, else posted, with any
        // failure kept for await; React Native instead calls @ReactMethod methods on its own
        // native-modules thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run()
        } else {
            Handler(Looper.getMainLooper()).post {
                try { run() } catch (e: Throwable) { call.failure = e }
            }
        }
        return call
    }
}

/** One call from "JS" to a native module method. */
class JsCall internal constructor(val name: String, private val host: ReactNativeHost) {
    @Volatile private var answer: JsAnswer? = null
    @Volatile internal var failure: Throwable? = null
    @Volatile internal var returned = false
    private var settles = false

    /** Waits until the callback/promise settles (or, for a method with neither, until it ran). */
    fun await(timeoutMs: Long = 10_000, idle: () -> Unit = {}): JsAnswer {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            failure?.let { throw it }
            answer?.let { return it }
            if (!settles && returned) return JsAnswer("return", null)
            if (System.currentTimeMillis() > end) throw AssertionError("$name gave no answer within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    private fun settle(kind: String, value: Any?) {
        answer = JsAnswer(kind, value)
        host.listener?.invoke("$name → $kind ${printable(value)}")
    }

    internal fun callback(): Callback {
        settles = true
        return object : Callback {
            private var invoked = false
            override fun invoke(vararg args: Any?) {
                synchronized(this) {
                    if (invoked) throw RuntimeException(
                        "Illegal callback invocation from native module. This callback type only permits a single invocation from native code."
                    )
                    invoked = true
                }
                settle("callback", args.map { toJs(it) })
            }
        }
    }

    internal fun promise(): Promise {
        settles = true
        return object : Promise {
            private var done = false
            private fun once(): Boolean = synchronized(this) { !done.also { done = true } }
            override fun resolve(value: Any?) {
                val plain = toJs(value)
                if (once()) settle("resolve", plain)
            }
            override fun reject(code: String?, message: String?) = reject(code, message, null)
            override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable)
            override fun reject(throwable: Throwable) = reject(null, null, throwable)
            override fun reject(code: String?, message: String?, throwable: Throwable?) {
                if (once()) settle("reject", mapOf(
                    "code" to (code ?: "EUNSPECIFIED"),
                    "message" to (message ?: throwable?.message ?: "Error not specified.")
                ))
            }
        }
    }
}

/** What a native module gave back: kind "callback" (value = list of args), "resolve" or "reject" ({code, message}). */
data class JsAnswer(val kind: String, val value: Any?)

private val gson = GsonBuilder().serializeNulls()
    .registerTypeAdapter(Double::class.javaObjectType, JsonSerializer<Double> { d, _, _ ->
        if (d % 1.0 == 0.0 && Math.abs(d) < 1e15) JsonPrimitive(d.toLong()) else JsonPrimitive(d)
    })
    .create()

private fun printable(value: Any?): String = gson.toJson(value)

/** What JS receives: plain maps/lists, numbers as Double. Other types fail, as in React Native. */
private fun toJs(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Number -> value.toDouble()
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> throw RuntimeException("Cannot convert argument of type ${value.javaClass}")
}

private fun fromJson(json: JsonElement, type: Class<*>, name: String): Any? {
    if (json.isJsonNull) {
        require(!type.isPrimitive) { "$name: null given for a ${type.name} argument" }
        return null
    }
    return when (type) {
        String::class.java -> json.asString
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> json.asDouble.toInt()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> json.asDouble
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> json.asDouble.toLong()
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> json.asDouble.toFloat()
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> json.asBoolean
        ReadableMap::class.java, ReadableArray::class.java -> toBridge(json)
        else -> throw IllegalArgumentException("$name: cannot take a ${type.name} argument from JS")
    }
}

private fun toBridge(json: JsonElement): Any? = when {
    json.isJsonNull -> null
    json.isJsonObject -> WritableNativeMap().also { map ->
        json.asJsonObject.entrySet().forEach { (key, value) ->
            when (val v = toBridge(value)) {
                null -> map.putNull(key)
                is String -> map.putString(key, v)
                is Boolean -> map.putBoolean(key, v)
                is Double -> map.putDouble(key, v)
                is ReadableMap -> map.putMap(key, v)
                is ReadableArray -> map.putArray(key, v)
            }
        }
    }
    json.isJsonArray -> WritableNativeArray().also { array ->
        json.asJsonArray.forEach { value ->
            when (val v = toBridge(value)) {
                null -> array.pushNull()
                is String -> array.pushString(v)
                is Boolean -> array.pushBoolean(v)
                is Double -> array.pushDouble(v)
                is ReadableMap -> array.pushMap(v)
                is ReadableArray -> array.pushArray(v)
            }
        }
    }
    json.asJsonPrimitive.isBoolean -> json.asBoolean
    json.asJsonPrimitive.isNumber -> json.asDouble
    else -> json.asString
}
