/*
 * Stand-in for React Native's view managers (com.facebook.react.uimanager): createView makes a
 * view for a React tag, and updateProperties hands each prop that JavaScript sets to the
 * manager's @ReactProp setter of that name.
 */
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.annotations.ReactProp

abstract class ViewManager<T : View, C> {
    abstract fun getName(): String

    protected abstract fun createViewInstance(context: ThemedReactContext): T

    open fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? = null

    open fun onDropViewInstance(view: T) = Unit

    fun createView(reactTag: Int, context: ThemedReactContext): T =
        createViewInstance(context).also { it.id = reactTag }

    /** A prop set to null is reset: a Boolean setter gets its defaultBoolean. */
    fun updateProperties(view: T, props: ReadableMap) {
        javaClass.methods.forEach { method ->
            val prop = method.getAnnotation(ReactProp::class.java) ?: return@forEach
            if (!props.hasKey(prop.name)) return@forEach
            val reset = props.isNull(prop.name)
            method.invoke(this, view, when (method.parameterTypes[1]) {
                Boolean::class.javaPrimitiveType -> if (reset) prop.defaultBoolean else props.getBoolean(prop.name)
                else -> if (reset) null else props.getMap(prop.name)
            })
        }
    }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any?>()

/** The context of the views that React Native creates: listeners and JS modules are the app's. */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
    override fun addLifecycleEventListener(listener: LifecycleEventListener) =
        reactApplicationContext.addLifecycleEventListener(listener)

    override fun removeLifecycleEventListener(listener: LifecycleEventListener) =
        reactApplicationContext.removeLifecycleEventListener(listener)

    override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = reactApplicationContext.getJSModule(type)
}
