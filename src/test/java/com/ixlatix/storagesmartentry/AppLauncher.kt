package com.ixlatix.storagesmartentry

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app outside the test suite (not a *Test class, so `mvn test` skips it):
 *   mvn -q test -Dtest=AppLauncher [-Dlauncher.png=FILE] [-Dlauncher.user=EMAIL:PASSWORD]
 * Runs the backend stand-in on 127.0.0.1, points the app at it, starts the manifest's launcher activity and
 * follows it to the screen it opens (logging in first with launcher.user), saves that window as a PNG and
 * prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun launch() {
        val server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        StubServer.pointApp(app, server.url)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        var activity = follow(launch)
        System.getProperty("launcher.user")?.let { user ->
            SharedPreferencesHelper(app).seenTutorial = true
            activity.findViewById<EditText>(R.id.email_edit_text).setText(user.substringBefore(":"))
            activity.findViewById<EditText>(R.id.password_edit_text).setText(user.substringAfter(":"))
            activity.findViewById<View>(R.id.login_btn).performClick()
            val shadow = shadowOf(activity)
            for (i in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (shadow.peekNextStartedActivity() != null) break
                Thread.sleep(50)
            }
            shadow.nextStartedActivity?.let { activity = follow(it) }
        }

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File(System.getProperty("launcher.png") ?: "target/screenshots/launcher.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("launched ${activity.javaClass.name}: ${decor.width}x${decor.height} px, screenshot $png")
        println("visible texts:")
        visibleTexts(decor).forEach { println("  $it") }
        server.stop()
    }

    /** Starts [intent] and each activity that one starts at once (the launcher routes on), returning the last. */
    private fun follow(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity?.let { follow(it) } ?: activity
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf("${view.javaClass.simpleName}: ${view.text}")
        view is TextView && !view.hint.isNullOrBlank() -> listOf("${view.javaClass.simpleName} (hint): ${view.hint}")
        view.contentDescription != null -> listOf("${view.javaClass.simpleName} [${view.contentDescription}]")
        else -> emptyList()
    }
}
