/* Stand-in for React Native's ReactProp: marks a view manager's setter for one prop. */
package com.facebook.react.uimanager.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String, val defaultBoolean: Boolean = false)
