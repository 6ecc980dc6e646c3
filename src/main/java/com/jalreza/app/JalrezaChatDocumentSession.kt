/*
 * Runs one system document action at a time for a chat file in the app cache. A preview opens it
 * through ACTION_VIEW with a temporary FileProvider read grant. A save copies it to a location the
 * user picks with ACTION_CREATE_DOCUMENT. present checks the file and starts an activity under a
 * request code, and onActivityResult matches that code and, for saves, copies the bytes on a
 * background thread. cancel flags the operation and closes the launched activity. The operation
 * field holds the single active request; finish clears it, revokes any grant and settles its
 * promise once.
 */
package com.jalreza.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean

class JalrezaChatDocumentSession(private val context: ReactApplicationContext) : BaseActivityEventListener() {
  /**
   * code is the request code matched in onActivityResult. cancelled is atomic because cancel sets
   * it while the copy thread polls it. copying tells cancel to leave settling to the copy thread.
   * grant is the URI whose read permission finish revokes.
   */
  private class Operation(val id: String, val code: Int, val file: File, val action: String, val promise: Promise) {
    val cancelled = AtomicBoolean(false)
    var copying = false
    var grant: Uri? = null
  }
  /**
   * Request codes cycle through 24000 to 31999: after 31999 is handed out, nextCode reaches 32000
   * and is reset to 24000.
   */
  private var nextCode = 24000
  private var operation: Operation? = null
  init { context.addActivityEventListener(this) }

  fun present(path: String, mime: String, name: String, action: String, id: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val activity = context.currentActivity
      if (operation != null || activity == null || activity.isFinishing) {
        promise.reject("DOCUMENT_BUSY", "请先关闭当前系统窗口")
        return@runOnUiThread
      }
      try {
        val uri = Uri.parse(path)
        // canonicalFile resolves ".." segments and symlinks, so the prefix check below tests the
        // real location.
        val file = File(uri.path ?: "").canonicalFile
        // Accepts files such as cacheDir/chat-original-42.pdf or anything under a
        // cacheDir/chat-original-x/ directory.
        val root = context.cacheDir.canonicalPath + "/chat-original-"
        if (uri.scheme != "file" || !file.isFile || !file.path.startsWith(root)) {
          throw IllegalArgumentException("Invalid chat cache")
        }
        if (action != "preview" && action != "save") throw IllegalArgumentException("Invalid action")
        val active = Operation(id, nextCode++, file, action, promise)
        if (nextCode >= 32000) nextCode = 24000
        // Set before the handler check and launch so that the catch below can release the grant
        // and clear this state.
        operation = active
        val intent = if (action == "save") {
          Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mime
            putExtra(Intent.EXTRA_TITLE, name)
          }
        } else {
          val grant = FileProvider.getUriForFile(context, context.packageName + ".FileSystemFileProvider", file)
          active.grant = grant
          Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(grant, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
        }
        if (intent.resolveActivity(context.packageManager) == null) throw IllegalStateException("No document handler")
        activity.startActivityForResult(intent, active.code)
      } catch (error: Exception) {
        // If operation was set, it is this call's operation, because present returns early when
        // one already exists, so finish rejects it and clears it. Otherwise the failure came
        // before the assignment and the promise is rejected directly.
        operation?.let { finish(it, "failed", failed = true) }
          ?: promise.reject("DOCUMENT_OPEN_FAILED", "系统打开或保存失败，请使用内置预览")
      }
    }
  }

  fun cancel(id: String) {
    UiThreadUtil.runOnUiThread {
      val active = operation?.takeIf { it.id == id } ?: return@runOnUiThread
      active.cancelled.set(true)
      try { context.currentActivity?.finishActivity(active.code) } catch (_: Exception) {}
      // While a copy runs, the copy thread sees the flag and settles the promise itself.
      if (!active.copying) finish(active, "cancelled")
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val active = operation?.takeIf { it.code == requestCode } ?: return
    // A preview resolves "closed" whatever result code the viewer returns.
    if (active.action == "preview") return finish(active, "closed")
    val output = data?.data
    // For example, backing out of the picker gives RESULT_CANCELED and resolves "cancelled".
    if (active.cancelled.get() || resultCode != Activity.RESULT_OK || output == null) return finish(active, "cancelled")
    active.copying = true
    Thread({
      var failed = false
      try {
        FileInputStream(active.file).use { input ->
          (context.contentResolver.openOutputStream(output, "w") ?: error("No output")).use { out ->
            val buffer = ByteArray(65536)
            // The flag is checked before each 64 KiB chunk, so a cancel stops the copy within one
            // buffer.
            while (!active.cancelled.get()) {
              val read = input.read(buffer)
              if (read < 0) break
              out.write(buffer, 0, read)
            }
            // Sends a cancelled copy through the catch so that the partial document is deleted
            // below.
            if (active.cancelled.get()) throw InterruptedException()
          }
        }
      } catch (_: Exception) {
        failed = true
      }
      // Delete the partly written document on failure or cancellation.
      if (failed || active.cancelled.get()) try { DocumentsContract.deleteDocument(context.contentResolver, output) } catch (_: Exception) {}
      // Cancellation takes precedence: a cancelled copy resolves "cancelled" even if it also
      // failed, a plain failure rejects, and otherwise the result is "saved".
      UiThreadUtil.runOnUiThread { finish(active, if (active.cancelled.get()) "cancelled" else "saved", failed = failed && !active.cancelled.get()) }
    }, "ChatDocumentExport").start()
  }

  private fun finish(active: Operation, result: String, failed: Boolean = false) {
    // Ignores calls for an operation that is already finished or replaced, so each promise is
    // settled once.
    if (operation != active) return
    active.grant?.let { context.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    operation = null
    if (failed) active.promise.reject("DOCUMENT_OPEN_FAILED", "系统打开或保存失败，请使用内置预览")
    else active.promise.resolve(result)
  }
}
