/*
 * Renders one launcher screen to a PNG under target/screens and prints its visible texts, so
 * screens can be looked at outside the normal suite. show builds and resumes the activity and lets
 * queued work run. It then draws the decor view into a bitmap and walks the view tree for texts.
 */
package io.gardenia.android.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.gardenia.android.app.subscription.ui.importscreen.ImportActivity
import io.gardenia.android.app.subscription.ui.main.SubscriptionMainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts one launcher screen as Android would (App created from the manifest, the activity brought
 * to RESUMED, bindService answered by the real AppVpnTunnelService), writes what it shows to
 * target/screens/NAME.png and prints its visible texts. Run by the README's start commands only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenStarter {

    @Test
    fun keyScreen() = show(MainVpnActivity::class.java)

    @Test
    fun subscriptionsScreen() = show(ImportActivity::class.java)

    @Test
    fun latestSubscriptionScreen() = show(SubscriptionMainActivity::class.java)

    private fun show(screen: Class<out Activity>) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        val activity = Robolectric.buildActivity(screen).setup().get()
        // let the screen's first loads (data store, database, service binding) arrive
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; at xhdpi's factor of two, the 360dp
        // width gives a 720-pixel-wide image.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; mkdirs creates target/screens on the
        // first run.
        val png = File("target/screens/${screen.simpleName}.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${screen.simpleName} -> ${png.absolutePath}")
        visibleTexts(root).forEach { println("  $it") }
    }

    /**
     * Depth-first in child order. A hidden view drops its whole subtree, and buttons are
     * TextViews, so their labels are listed too.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
