/*
 * Connects React Native JavaScript calls to Android so the app can present, view and share
 * documents. Chat file presentation and cancellation go to one session object created with the
 * module, matched by an operation id the caller supplies. Content URIs are opened or shared
 * directly with system intents. Each promise method resolves with null once the activity starts,
 * and rejects with a code that separates "no matching app" from other failures.
 */
package com.jalreza.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class JalrezaDocumentModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * One session per module instance, so a cancel call goes to the same object that received the
     * matching present call.
     */
    private val chatDocuments = JalrezaChatDocumentSession(reactContext)

    /**
     * JavaScript looks this module up under this name, which differs from the class name.
     */
    override fun getName(): String = "JalrezaDocumentOpener"

    @ReactMethod
    fun presentChatFile(
        path: String,
        mimeType: String,
        fileName: String,
        action: String,
        operationId: String,
        promise: Promise
    ) {
        // The promise is passed on unsettled, and resolving or rejecting it is left to the
        // session.
        chatDocuments.present(path, mimeType, fileName, action, operationId, promise)
    }

    @ReactMethod
    fun cancelChatFile(operationId: String) {
        chatDocuments.cancel(operationId)
    }

    @ReactMethod
    fun openContentUri(uri: String, mimeType: String, promise: Promise) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                val parsed = Uri.parse(uri)
                setDataAndType(parsed, mimeType.ifBlank { "*/*" })
                // The read grant lets the receiving app open a content URI it has no permission of
                // its own for. NEW_TASK is needed because the activity is started from the
                // application context, not from an activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(intent)
            // Resolving here only means the viewer was launched, not that it read the file.
            promise.resolve(null)
        } catch (error: ActivityNotFoundException) {
            // ActivityNotFoundException must be caught before Exception, its supertype. If the
            // order were swapped, it would get the generic failure code.
            promise.reject(
                "DOCUMENT_APP_UNAVAILABLE",
                "当前设备没有可打开该文件的应用",
                error
            )
        } catch (error: Exception) {
            promise.reject("DOCUMENT_OPEN_FAILED", "文件打开失败", error)
        }
    }

    @ReactMethod
    fun shareContentUri(
        uri: String,
        mimeType: String,
        fileName: String,
        promise: Promise
    ) {
        try {
            val parsed = Uri.parse(uri)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType.ifBlank { "*/*" }
                putExtra(Intent.EXTRA_STREAM, parsed)
                putExtra(Intent.EXTRA_SUBJECT, fileName)
                // Putting the URI in clipData as well lets the read-grant flag cover it, because
                // URI grants apply to an intent's data and clip data.
                clipData = ClipData.newRawUri(fileName, parsed)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The chooser is the intent actually started, so it carries its own NEW_TASK and
            // read-grant flags.
            val chooser = Intent.createChooser(intent, "分享附件").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            reactApplicationContext.startActivity(chooser)
            promise.resolve(null)
        } catch (error: ActivityNotFoundException) {
            promise.reject(
                "DOCUMENT_APP_UNAVAILABLE",
                "当前设备没有可打开该文件的应用",
                error
            )
        } catch (error: Exception) {
            // Share failures use their own code, separate from open failures, while the
            // missing-app case shares one code with openContentUri.
            promise.reject("DOCUMENT_SHARE_FAILED", "附件分享失败", error)
        }
    }
}
