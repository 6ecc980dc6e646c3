/*
 * Routes push calls to one of two backends, JalrezaHmsPush or JalrezaMiPush, chosen by the
 * constant useHms flag. The flag is false, so calls that consult it go to JalrezaMiPush. Most
 * methods forward only to the selected backend. The foreground and changed setters, stop and
 * restoreStop reach both backends whatever the flag says. MainActivity passes launch and new
 * intents through handleIntent.
 */
package com.jalreza.app

import android.content.Context
import android.content.Intent
import java.io.IOException
import java.security.NoSuchAlgorithmException

object JalrezaAndroidPush {
  // Selects HMS instead of MiPush.
  private val useHms = false

  /**
   * Reads come from the selected backend. Writes go to both backends, so each holds the same value
   * whichever one useHms selects.
   */
  var foreground: Boolean
    get() = if (useHms) JalrezaHmsPush.foreground else JalrezaMiPush.foreground
    set(value) {
      JalrezaHmsPush.foreground = value
      JalrezaMiPush.foreground = value
    }

  /**
   * The callback is stored in both backends the same way as foreground, and is read back from the
   * selected one.
   */
  var changed: (() -> Unit)?
    get() = if (useHms) JalrezaHmsPush.changed else JalrezaMiPush.changed
    set(value) {
      JalrezaHmsPush.changed = value
      JalrezaMiPush.changed = value
    }

  val applicationId: String get() = ""
  val enabled: Boolean get() = useHms
  val provider: String get() = if (useHms) "hms" else "mipush"
  val environment: String get() = ""

  fun prepare(context: Context, scope: String) =
    if (useHms) JalrezaHmsPush.prepare(context, scope)
    else JalrezaMiPush.prepare(context, scope)

  fun permission(context: Context) =
    if (useHms) JalrezaHmsPush.permission(context)
    else JalrezaMiPush.permission(context)

  fun permissionRequested(context: Context) {
    if (useHms) JalrezaHmsPush.permissionRequested(context)
    else JalrezaMiPush.permissionRequested(context)
  }

  fun start(context: Context, epoch: Long) {
    if (useHms) JalrezaHmsPush.start(context, epoch)
    else JalrezaMiPush.start(context, epoch)
  }

  fun stop(context: Context) {
    // MiPush is stopped first; HMS is stopped even if that fails.
    try { JalrezaMiPush.stop(context) } finally { JalrezaHmsPush.stop(context) }
  }

  fun snapshot(context: Context): Map<String, Any?> =
    if (useHms) JalrezaHmsPush.snapshot(context)
    else JalrezaMiPush.snapshot(context)

  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun pending(context: Context, scope: String): List<Map<String, Any?>> =
    if (useHms) JalrezaHmsPush.pending(context, scope)
    else JalrezaMiPush.pending(context, scope)

  fun acknowledge(context: Context, id: String) {
    if (useHms) JalrezaHmsPush.acknowledge(context, id)
    else JalrezaMiPush.acknowledge(context, id)
  }

  /**
   * Calls both backends regardless of useHms, MiPush first. It has no try/finally, so an exception
   * from MiPush skips the HMS call.
   */
  fun restoreStop(context: Context) {
    JalrezaMiPush.restoreStop(context)
    JalrezaHmsPush.restoreStop(context)
  }

  fun handleIntent(context: Context, intent: Intent?) {
    if (useHms) JalrezaHmsPush.handleIntent(context, intent)
    else JalrezaMiPush.handleIntent(context, intent)
  }
}
