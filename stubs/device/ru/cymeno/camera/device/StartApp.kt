// Device stand-in for Robolectric: the start of the app on the stand-in phone, replacing a tap on its launcher icon.
package ru.cymeno.camera.device

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.cymeno.camera.R

/**
 * Starts the app as the launcher would, with camera and microphone granted: the manifest's
 * launcher activity through the application, two seconds for the camera screen to come up, help
 * closed as on a first start, then target/start-screen.png of its window and the texts of every
 * window on standard output. Its name keeps it out of the test suite; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val launch = checkNotNull(application.packageManager.getLaunchIntentForPackage(application.packageName))
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            settle()
            // Help opens over the camera screen on a first start: close it as the user would.
            scenario.onActivity { activity ->
                val done = activity.getString(R.string.help_done)
                nodes(activity.window.decorView).first { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == done }
                }.config[SemanticsActions.OnClick].action?.invoke()
            }
            settle()
            scenario.onActivity { activity ->
                val screen = activity.window.decorView
                val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(bitmap))
                val png = File("target/start-screen.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("${png.path}: ${bitmap.width}×${bitmap.height}")
                val windows = WindowManagerGlobal.getInstance()
                windows.viewRootNames.map(windows::getRootView).flatMap(::texts).forEach(::println)
            }
        }
    }

    /** The engine and the cameras work on their own threads, so real time passes with the looper's. */
    private fun settle() = repeat(40) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }

    /** The merged semantics nodes of the Compose views under [view]: a button holds its text. */
    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> generateSequence(listOf(view.semanticsOwner.rootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().toList()
        is ViewGroup -> view.children.flatMap(::nodes).toList()
        else -> emptyList()
    }

    /** The texts a view shows, in drawing order; a Compose view gives those of its semantics. */
    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> view.children.filter { it.visibility == View.VISIBLE }.flatMap(::texts).toList()
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
}
