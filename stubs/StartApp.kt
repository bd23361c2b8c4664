/*
 * The host for the start command, `mvn -B test -Dtest=StartApp`: Robolectric plays the phone,
 * with the stand-in engine and document storage of this folder. It starts MainActivity, then
 * SettingsActivity, prints each screen's texts (its semantics tree) and draws it into
 * target/screens/main.png and target/screens/settings.png. It clicks nothing.
 */
package jalnevio.openaudiobookify.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import jalnevio.openaudiobookify.MainActivity
import jalnevio.openaudiobookify.SettingsActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StubDocumentsProvider.install(File("target/documents").apply { mkdirs() })
        show(MainActivity::class.java, "main")
        show(SettingsActivity::class.java, "settings")
    }

    private fun show(activity: Class<out Activity>, name: String) {
        ActivityScenario.launch(activity).use { scenario ->
            rule.waitForIdle()
            println("Screen $name:\n" + rule.onRoot().printToString())
            scenario.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("Picture: $file")
            }
        }
    }
}
