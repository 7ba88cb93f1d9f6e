package com.brilario

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.widget.TextView
import com.brilario.data.local.PreferencesManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Provisions the terminal as staff would (by writing its preference file) and waits on the app's
 * background work while the main looper runs.
 */
object TestSupport {

    val app: BrilaRioApplication get() = RuntimeEnvironment.getApplication() as BrilaRioApplication

    fun provision(edit: SharedPreferences.Editor.() -> Unit) {
        app.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE).edit().apply(edit).commit()
    }

    /** A user known to the terminal, enrolled under [palmToken], with the wallet of [mnemonic]. */
    fun provisionUser(userId: String, name: String, mnemonic: String, palmToken: String) {
        val keys = app.rmozManager.getKeyPairFromSeed(mnemonic)
        val users = app.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(PreferencesManager.KEY_USERS, emptySet())!!
        provision {
            putStringSet(PreferencesManager.KEY_USERS, users + userId)
            putString("user.$userId.name", name)
            putString("user.$userId.wallet_address", keys.addressRmz)
            putString("user.$userId.public_key_hex", keys.publicKeyHex)
            putString("user.$userId.mnemonic", mnemonic)
            putString("palm.$palmToken", userId)
        }
    }

    /** The scanner connected behind the licence, as after a successful initializeDevice. */
    fun connectScanner() {
        ScannerTestSupport.beginBehindLicence(app)
        runBlocking { app.palmVeinManager.initializeDevice() }.getOrThrow()
    }

    /** Runs the main looper (and its clock) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** The text a TextView of [activity] shows. */
    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id)!!.text.toString()

    /** The message of the dialog on screen, or null. */
    fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
