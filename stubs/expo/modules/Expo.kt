/*
 * Stand-in for Expo's Android wrappers (expo.modules): the host and activity delegate wrappers
 * hand everything to the React Native objects they wrap, and ApplicationLifecycleDispatcher keeps
 * the application events that Expo modules would receive. No Expo module is linked into this build.
 */
package expo.modules

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) : ReactNativeHost(application) {
    override fun getPackages() = host.getPackages()

    override fun getJSMainModuleName() = host.getJSMainModuleName()

    override fun getUseDeveloperSupport() = host.getUseDeveloperSupport()
}

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
    override val mainComponentName get() = delegate.mainComponentName

    override val reactInstanceManager get() = delegate.reactInstanceManager

    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

    override fun onResume() = delegate.onResume()

    override fun onPause() = delegate.onPause()

    override fun onDestroy() = delegate.onDestroy()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        delegate.onActivityResult(requestCode, resultCode, data)

    override fun onNewIntent(intent: Intent) = delegate.onNewIntent(intent)
}

object ApplicationLifecycleDispatcher {
    var application: Application? = null
        private set
    var configuration: Configuration? = null
        private set

    @JvmStatic
    fun onApplicationCreate(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) {
        configuration = newConfig
    }
}
