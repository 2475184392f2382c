package mx.melrilor.campo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import mx.melrilor.campo.servidor.Servidor
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * El arranque (no es una prueba; `mvn -B -q test -Dtest=Arranque`): levanta el servidor de prueba de stubs/ en
 * 127.0.0.1, apunta la app a él con su propio ajuste de servidor, abre la MainActivity real bajo Robolectric,
 * deja que la pantalla se asiente, imprime sus textos y guarda su imagen en target/arranque.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Arranque {
    private val servidor = Servidor()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            servidor.arrancar(0)
            ApplicationProvider.getApplicationContext<CampoApp>().sesion.cambiarApiUrl("http://127.0.0.1:${servidor.puerto}")
        }
        override fun after() = servidor.parar()
    }).around(compose)

    @Test
    fun arrancar() {
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        val textos = mutableListOf<String>()
        fun recorrer(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { textos += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { textos += it.text }
            n.children.forEach(::recorrer)
        }
        recorrer(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Servidor de prueba: http://127.0.0.1:${servidor.puerto}")
        println("En pantalla:")
        textos.filter { it.isNotBlank() }.forEach { println("  $it") }
        compose.runOnUiThread {
            val vista = compose.activity.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            File("target").mkdirs()
            File("target/arranque.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Imagen: target/arranque.png")
    }
}
