/*
 * Stand-in for SoLoader: React Native's native libraries do not load on a JVM, so init only marks
 * the loader ready.
 */
package com.facebook.soloader

import android.content.Context

object SoLoader {
    private var initialized = false

    @JvmStatic
    fun init(context: Context, exoPackage: Boolean) {
        initialized = true
    }

    @JvmStatic
    fun isInitialized() = initialized
}
