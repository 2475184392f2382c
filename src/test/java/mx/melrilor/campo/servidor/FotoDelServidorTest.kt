/*
 * Uploads a photo through the repository and a sync, then loads it from the server with the app's
 * Coil singleton loader. The load must succeed while the session is open and fail once it is
 * closed. Native graphics mode gives real Bitmap encoding, so the decoded image has true
 * dimensions. Memory and disk caches are off for each request, so the second load goes to the
 * server again instead of reusing the first image.
 */
package mx.melrilor.campo.servidor

import android.graphics.Bitmap
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.request.SuccessResult
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Una foto subida se ve desde el servidor (GET /fotos/{id}) por el cargador de Coil de la app, con el token. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FotoDelServidorTest : ConServidor() {

    @OptIn(DelicateCoilApi::class)
    @Test
    fun unaFotoDelServidorSeVeConElTokenYSinElNo() {
        // El cargador único de Coil dura todo el proceso; cada prueba trae otra CampoApp.
        SingletonImageLoader.reset()
        val n = negocio("Farmacia San Juan")
        // Encodes a blank 64 by 48 bitmap as JPEG at quality 90; only the width is checked later.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        runBlocking {
            // Saved before login, so both the business and its photo wait in the queue until the
            // sync below.
            app.repositorio.guardarNegocio(n)
            app.repositorio.agregarFoto(n.id, jpeg, "fachada")
        }
        entrar()
        // The loop repeats until sincronizar reports true and the queue is empty, so the photo has
        // reached the server. single() then requires exactly one business with exactly one photo.
        esperar { runBlocking { app.sincronizador.sincronizar() } && app.almacen.datos.value.cola.isEmpty() }
        val foto = app.almacen.datos.value.negocios.single().fotos.single()

        val vista = cargar(app.api.urlFoto(foto.id))
        assertTrue(vista.toString(), vista is SuccessResult)
        // A width of 64 shows the server returned the uploaded image itself.
        assertEquals(64, (vista as SuccessResult).image.width)

        app.sesion.cerrar()
        // After cerrar the session has no token, so the same url must end in an ErrorResult.
        assertTrue(cargar(app.api.urlFoto(foto.id)) is ErrorResult)
    }

    private fun cargar(direccion: String): ImageResult {
        val pedido = ImageRequest.Builder(app).data(direccion)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
        // The request runs on IO in its own scope while esperar polls for completion. await inside
        // runBlocking then only reads a result that is already finished.
        val tarea = CoroutineScope(Dispatchers.IO).async { SingletonImageLoader.get(app).execute(pedido) }
        esperar { tarea.isCompleted }
        return runBlocking { tarea.await() }
    }
}
