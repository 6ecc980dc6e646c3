/*
 * Exercises JalrezaDocumentModule under Robolectric, through the native module registered on a
 * launched activity's React host. Fake PDF handlers make ACTION_VIEW and ACTION_CREATE_DOCUMENT
 * resolvable. Tests then play the started activity's result back with receiveResult and read how
 * each PromiseImpl settled. settle polls a condition, because the module may start activities or
 * settle promises asynchronously.
 */
package com.jalreza.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.FileProvider
import com.facebook.react.bridge.PromiseImpl
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class JalrezaDocumentModuleTest {
    private val controller = launch()
    private val activity = controller.get()
    /**
     * The module is looked up by its JS name, "JalrezaDocumentOpener".
     */
    private val module = activity.react.nativeModules["JalrezaDocumentOpener"] as JalrezaDocumentModule
    /**
     * The file sits in cacheDir, so the preview test expects its content URI under the provider's
     * cache root.
     */
    private val file = File(activity.cacheDir, "chat-original-1.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    private val path = Uri.fromFile(file).toString()

    @Before
    fun installHandlers() {
        // FileProvider keeps its roots for the process; each test has a new data dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val pm = shadowOf(activity.packageManager)
        // forEachIndexed makes Handler0 the ACTION_VIEW handler and Handler1 the
        // ACTION_CREATE_DOCUMENT handler. The last rejection test removes Handler0.
        listOf(Intent.ACTION_VIEW, Intent.ACTION_CREATE_DOCUMENT).forEachIndexed { index, action ->
            val component = ComponentName("documents.app", "documents.app.Handler$index")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_OPENABLE)
                addDataType("application/pdf")
            })
        }
    }

    /**
     * The defaults are operation id "op-1" and the cached file. The returned promise is inspected
     * once it settles.
     */
    private fun present(action: String, id: String = "op-1", at: String = path) =
        PromiseImpl().also { module.presentChatFile(at, "application/pdf", "合同.pdf", action, id, it) }

    private fun started(): ShadowActivity.IntentForResult {
        // The module may start the activity later, so this waits before popping the next
        // started-for-result intent.
        settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult
    }

    @Test
    fun previewOpensAGrantedContentUriAndResolvesClosed() {
        val promise = present("preview")
        val started = started()
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        assertEquals("content://com.jalreza.app.FileSystemFileProvider/cache/chat-original-1.pdf", started.intent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Even a RESULT_CANCELED from the viewer resolves the preview as "closed", not as a
        // rejection.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        settle { promise.settled }
        assertEquals("closed", promise.value)
    }

    @Test
    fun saveCopiesTheFileToThePickedDocument() {
        val promise = present("save")
        val started = started()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        assertEquals("合同.pdf", started.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = File(activity.filesDir, "picked.pdf")
        // A RESULT_OK carrying the picked file URI makes the module copy the source bytes {1, 2,
        // 3} into that file.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        settle { promise.settled }
        assertEquals("saved", promise.value)
        assertArrayEquals(byteArrayOf(1, 2, 3), target.readBytes())
    }

    @Test
    fun saveIsCancelledByThePickerOrByCancelChatFile() {
        val picker = present("save")
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null)
        settle { picker.settled }
        assertEquals("cancelled", picker.value)

        // The second save uses a new id, "op-2", so cancelChatFile targets that operation.
        // Cancelling resolves "cancelled" rather than rejecting.
        val cancelled = present("save", "op-2")
        started()
        module.cancelChatFile("op-2")
        settle { cancelled.settled }
        assertEquals("cancelled", cancelled.value)
    }

    @Test
    fun invalidRequestsAreRejected() {
        val outside = File(activity.filesDir, "chat-original-2.pdf").apply { writeText("x") }
        // The file in filesDir lies outside the cache directory, and "print" is not a known
        // action. Both reject with DOCUMENT_OPEN_FAILED.
        val rejected = listOf(present("preview", at = Uri.fromFile(outside).toString()), present("print"))
        settle { rejected.all { it.settled } }
        rejected.forEach { assertEquals("DOCUMENT_OPEN_FAILED", it.code) }

        val open = present("preview")
        // While op-1 is still open, a second request is refused with DOCUMENT_BUSY.
        val busy = present("save", "op-2")
        settle { busy.settled }
        assertEquals("DOCUMENT_BUSY", busy.code)
        // Cancelling op-1 frees the module, so the next preview is not rejected as busy.
        module.cancelChatFile("op-1")
        settle { open.settled }

        // With the only ACTION_VIEW handler removed, the preview cannot resolve an activity and
        // fails.
        shadowOf(activity.packageManager).removeActivity(ComponentName("documents.app", "documents.app.Handler0"))
        val unhandled = present("preview")
        settle { unhandled.settled }
        assertEquals("DOCUMENT_OPEN_FAILED", unhandled.code)
    }

    @Test
    fun openAndShareStartActivitiesWithAReadGrant() {
        val app = shadowOf(activity.application)
        val opened = PromiseImpl().also { module.openContentUri("content://files/a.pdf", "", it) }
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("*/*", view.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val shared = PromiseImpl().also { module.shareContentUri("content://files/a.pdf", "application/pdf", "a.pdf", it) }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share is an ACTION_SEND wrapped in a chooser, and the read grant is set on the
        // chooser intent.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.parse("content://files/a.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("a.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A null code shows that neither promise was rejected.
        listOf(opened, shared).forEach { assertNull(it.code) }
    }
}
