/*
 * Bridges JalrezaAndroidPush to JavaScript as the native module "JalrezaPush". Each method
 * delegates with the application context and settles its Promise through call, so a thrown
 * exception rejects with PUSH_FAILED. The module also tracks the host's lifecycle to set the
 * foreground flag. It turns provider changes into device events for JS.
 */
package com.jalreza.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Hands JalrezaAndroidPush to JavaScript. State changes reach JS as the "JalrezaPushChanged"
 * event, and foreground follows the host's resume and pause. Epochs cross as JS numbers.
 */
class JalrezaPushModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    init {
        reactContext.addLifecycleEventListener(this)
        // This assignment replaces any earlier callback, so only the most recently constructed
        // module emits events.
        JalrezaAndroidPush.changed = {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("JalrezaPushChanged", null)
        }
    }

    override fun getName(): String = "JalrezaPush"

    override fun getConstants(): Map<String, Any?> = mapOf(
        "applicationId" to JalrezaAndroidPush.applicationId,
        "enabled" to JalrezaAndroidPush.enabled,
        "provider" to JalrezaAndroidPush.provider,
        "environment" to JalrezaAndroidPush.environment
    )

    /** Resolves with what the call returns; a call that throws rejects. */
    private fun call(promise: Promise, block: () -> Any?) {
        try {
            // A block that returns null resolves the promise with null. The void-style methods
            // below rely on this.
            promise.resolve(block())
        } catch (error: Exception) {
            promise.reject("PUSH_FAILED", error.message, error)
        }
    }

    /**
     * The bridge has no 64-bit integer type, so the epoch travels as a Double. Values up to 2^53
     * stay exact.
     */
    @ReactMethod
    fun prepare(scope: String, promise: Promise) =
        call(promise) { JalrezaAndroidPush.prepare(reactApplicationContext, scope).toDouble() }

    @ReactMethod
    fun permission(promise: Promise) = call(promise) { JalrezaAndroidPush.permission(reactApplicationContext) }

    @ReactMethod
    fun permissionRequested(promise: Promise) =
        call(promise) { JalrezaAndroidPush.permissionRequested(reactApplicationContext); null }

    @ReactMethod
    fun start(epoch: Double, promise: Promise) =
        call(promise) { JalrezaAndroidPush.start(reactApplicationContext, epoch.toLong()); null }

    @ReactMethod
    fun stop(promise: Promise) = call(promise) { JalrezaAndroidPush.stop(reactApplicationContext); null }

    @ReactMethod
    fun snapshot(promise: Promise) =
        call(promise) { Arguments.makeNativeMap(JalrezaAndroidPush.snapshot(reactApplicationContext)) }

    @ReactMethod
    fun pending(scope: String, promise: Promise) =
        call(promise) { Arguments.makeNativeArray(JalrezaAndroidPush.pending(reactApplicationContext, scope)) }

    @ReactMethod
    fun acknowledge(id: String, promise: Promise) =
        call(promise) { JalrezaAndroidPush.acknowledge(reactApplicationContext, id); null }

    override fun onHostResume() {
        JalrezaAndroidPush.foreground = true
    }

    override fun onHostPause() {
        JalrezaAndroidPush.foreground = false
    }

    /**
     * The lifecycle listener is not removed here.
     */
    override fun onHostDestroy() = Unit
}
