package com.brilario.start

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brilario.BrilaRioApplication
import com.brilario.data.local.PreferencesManager
import com.brilario.rmoz.RmozManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.cloud.CloudPalmServerStub
import stubs.rmoz.RmozNodeStub

/**
 * The app's start, with Robolectric as its Android host: `mvn -Pstart test`.
 *
 * Starts the RMOZ node and cloud palm server stand-ins on loopback, points the terminal's settings
 * at them, lets BrilaRioApplication (already created by the host) read them, then launches the
 * activity the manifest names as launcher. Prints the texts the screen shows and saves a PNG of it
 * (with a dialog on top, if one shows) to target/start-screen.png.
 *
 * Input (system properties): merchant=<name> provisions an active merchant; cloud=true turns cloud
 * mode on; tap=<id>,<id>,... clicks those views of the launcher screen in turn (a long press for
 * an id written as long:<id>), printing the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as BrilaRioApplication
        val token = "start-node-token"
        val node = RmozNodeStub(token, emptyMap())
        val nodePort = node.start()
        val cloud = CloudPalmServerStub(RmozManager("http://127.0.0.1", token, nodePort.toString()))
        val cloudPort = cloud.start()
        println("RMOZ node stand-in on 127.0.0.1:$nodePort, cloud palm server stand-in on 127.0.0.1:$cloudPort")

        val settings = app.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(PreferencesManager.KEY_RMOZ_NODE_URL, "http://127.0.0.1")
            .putString(PreferencesManager.KEY_RMOZ_PORT, nodePort.toString())
            .putString(PreferencesManager.KEY_RMOZ_API_TOKEN, token)
            .putString(PreferencesManager.KEY_SERVER_URL, "http://127.0.0.1:$cloudPort")
            .putBoolean(PreferencesManager.KEY_CLOUD_MODE_ENABLED, System.getProperty("cloud") == "true")
        System.getProperty("merchant")?.takeIf { it.isNotEmpty() }?.let { name ->
            settings.putString(PreferencesManager.KEY_ACTIVE_MERCHANT_NAME, name)
                .putString(PreferencesManager.KEY_ACTIVE_MERCHANT_ADDRESS, app.rmozManager.getKeyPairFromSeed(name).addressRmz)
        }
        settings.commit()
        app.initializeRmozManager()
        app.initializeCloudClient()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        show(activity, "launch ${launcher.simpleName}")

        System.getProperty("tap")?.split(',')?.filter { it.isNotBlank() }?.forEach { tap ->
            val name = tap.trim().removePrefix("long:")
            val view = activity.findViewById<View>(activity.resources.getIdentifier(name, "id", app.packageName))!!
            if (tap.trim().startsWith("long:")) view.performLongClick() else view.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            show(activity, "tap $tap")
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")

        cloud.stop()
        node.stop()
    }

    private fun show(activity: Activity, step: String) {
        println("== $step: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        printTexts(activity.window.decorView)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("-- dialog")
            printTexts(dialog.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) {
            val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "-"
            println("  [$id] ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
