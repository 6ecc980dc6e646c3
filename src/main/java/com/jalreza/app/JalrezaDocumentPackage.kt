/*
 * Exposes JalrezaDocumentModule to React Native through the ReactPackage interface, so the host
 * can register the document opener as one package.
 */
package com.jalreza.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Adds only the document opener module and no view managers.
 */
class JalrezaDocumentPackage : ReactPackage {
    /**
     * Each call builds a new module bound to the React context it is given.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(JalrezaDocumentModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
