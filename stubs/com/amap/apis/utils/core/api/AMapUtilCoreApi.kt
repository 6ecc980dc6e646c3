/* Stand-in for the AMap SDK's collection switches: keeps what the app turned off. */
package com.amap.apis.utils.core.api

object AMapUtilCoreApi {
    var collectInfoEnable = true
        private set
    var collectIPEnable = true
        private set

    @JvmStatic
    fun setCollectInfoEnable(enable: Boolean) {
        collectInfoEnable = enable
    }

    @JvmStatic
    fun setCollectIPEnable(enable: Boolean) {
        collectIPEnable = enable
    }
}
