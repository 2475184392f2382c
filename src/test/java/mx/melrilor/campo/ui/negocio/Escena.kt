package mx.melrilor.campo.ui.negocio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.CampoApp
import mx.melrilor.campo.datos.Datos
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.servidor.red
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Ayudas de las pruebas de la pantalla del negocio: datos, navegación y respuestas de otras apps. */
typealias Regla = AndroidComposeTestRule<*, out ComponentActivity>

val app: CampoApp get() = ApplicationProvider.getApplicationContext()

val datos: Datos get() = app.almacen.datos.value

fun guardado(id: String = "n1"): Negocio? = datos.negocios.firstOrNull { it.id == id }

fun negocio(
    id: String = "n1",
    nombre: String = "Farmacia Lupita",
    telefono: String? = "4431234567",
) = Negocio(id = id, nombre = nombre, telefono = telefono, lat = 19.7026, lng = -101.192, giro = "Farmacia")

/**
 * FileProvider guarda en un caché estático las carpetas de la primera prueba; Robolectric da a cada
 * prueba otra carpeta de datos, así que se olvida antes de empezar.
 */
fun olvidarCarpetasDeFileProvider() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** Entra sin cuenta con [negocios] en el almacén y abre la pantalla de [abrir]. */
fun Regla.entrar(vararg negocios: Negocio, abrir: String? = negocios.firstOrNull()?.id, cambio: (Datos) -> Datos = { it }) {
    olvidarCarpetasDeFileProvider()
    runBlocking { app.almacen.cambiar { cambio(it.copy(negocios = negocios.toList())) } }
    app.sesion.usarSinCuenta()
    waitForIdle()
    abrir?.let { app.abrirNegocio.value = it }
    esperar(if (abrir != null) "Registrar visita" else "Inicio")
}

/** Espera a que algún nodo (de cualquier ventana) muestre [texto]. */
fun Regla.esperar(texto: String, substring: Boolean = false, ms: Long = 10_000) =
    esperar(hasText(texto, substring), ms)

fun Regla.esperar(m: SemanticsMatcher, ms: Long = 10_000) {
    waitUntil(ms) { onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Espera a que se cumpla [condicion], dejando correr el hilo principal. */
fun Regla.esperarQue(ms: Long = 10_000, condicion: () -> Boolean) = waitUntil(ms) { waitForIdle(); condicion() }

/** Deja pasar el tiempo de la barra de avisos, para que el aviso mostrado se vaya. */
fun Regla.pasarAviso() = mainClock.advanceTimeBy(5_000)

/** Toca el (primer) nodo que muestra [texto], llevándolo antes a la vista. */
fun Regla.tocar(texto: String, substring: Boolean = false) {
    esperar(texto, substring)
    val unido = onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isNotEmpty()
    onAllNodes(hasText(texto, substring), useUnmergedTree = !unido)[0].apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Toca el último nodo que muestra [texto]: el de la hoja o el diálogo abierto encima de la pantalla. */
fun Regla.tocarUltimo(texto: String) {
    esperar(texto)
    val nodos = onAllNodes(hasText(texto))
    nodos[nodos.fetchSemanticsNodes().size - 1].apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

fun Regla.tocarDescripcion(descripcion: String) {
    val m = androidx.compose.ui.test.hasContentDescription(descripcion)
    esperar(m)
    onAllNodes(m)[0].apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Escribe [valor] en el campo con la etiqueta [etiqueta]. */
fun Regla.escribir(etiqueta: String, valor: String) {
    val campo = onNode(hasSetTextAction() and hasText(etiqueta))
    runCatching { campo.performScrollTo() }
    campo.performTextReplacement(valor)
    waitForIdle()
}

fun Regla.sinTexto(texto: String) = onAllNodes(hasText(texto), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()

/** La actividad que otra app abriría ahora (cámara, marcador, WhatsApp…), o null. */
fun Regla.siguienteIntent(): Intent? = shadowOf(app).nextStartedActivity

/** El pedido con resultado que la actividad lanzó (cámara, galería, dictado, permisos). */
fun Regla.siguientePedido(): ShadowActivity.IntentForResult {
    var pedido: ShadowActivity.IntentForResult? = null
    esperarQue { shadowOf(activity).nextStartedActivityForResult?.also { pedido = it } != null }
    return pedido!!
}

/** El permiso que la actividad acaba de pedir. */
fun Regla.permisoPedido(): ShadowActivity.PermissionsRequest {
    var pedido: ShadowActivity.PermissionsRequest? = null
    esperarQue { shadowOf(activity).lastRequestedPermission?.also { pedido = it } != null }
    return pedido!!
}

/** Responde el pedido como lo haría la otra app. */
fun Regla.responder(pedido: ShadowActivity.IntentForResult, datos: Intent? = null, codigo: Int = Activity.RESULT_OK) {
    shadowOf(activity).receiveResult(pedido.intent, codigo, datos)
    waitForIdle()
}

/** Una foto de fachada dibujada: el letrero y, si se da, un teléfono. */
fun fachada(letrero: String, telefono: String? = null, ancho: Int = 1200, alto: Int = 800): ByteArray {
    val b = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
    val c = Canvas(b)
    c.drawColor(Color.WHITE)
    val p = Paint().apply { color = Color.BLACK; isAntiAlias = true; textSize = alto / 8f }
    c.drawText(letrero, ancho * 0.05f, alto * 0.3f, p)
    if (telefono != null) {
        p.textSize = alto / 12f
        c.drawText(telefono, ancho * 0.05f, alto * 0.65f, p)
    }
    return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
}

/** El modelo de la sesión que la actividad tiene abierto. */
fun Regla.campo(): mx.melrilor.campo.ui.CampoViewModel {
    val llave = app.sesion.token.value?.hashCode()?.toString() ?: "sin-cuenta"
    return androidx.lifecycle.ViewModelProvider(activity)["campo:$llave", mx.melrilor.campo.ui.CampoViewModel::class.java]
}

/** Guarda lo de [preparar] en el teléfono, entra con la cuenta de Ana, espera a que todo suba y abre el negocio n1. */
fun Regla.entrarConCuenta(preparar: suspend () -> Unit) {
    olvidarCarpetasDeFileProvider()
    red(true)
    runBlocking {
        preparar()
        app.api.entrar("ana@campo.example", "campo123")
    }
    esperarQue(60_000) { datos.cola.isEmpty() && datos.config != null && guardado() != null }
    app.abrirNegocio.value = "n1"
    esperar("Registrar visita")
}
