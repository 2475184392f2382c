/*
 * Drives the business screen through camera capture, gallery picks, reading text off a storefront
 * photo, and deleting from the photo viewer. Each test checks three things: the stored business,
 * the sync queue and the files on disk. Every test opens a business with entrar and then waits on
 * visible results with long timeouts, because photo processing finishes after the tap. tomarFoto
 * plays the camera app. It takes the output URI from the capture request, writes a JPEG there with
 * the wanted EXIF rotation and answers the request.
 */
package mx.melrilor.campo.ui.negocio

import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.exifinterface.media.ExifInterface
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.datos.BorrarFoto
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.SubirFoto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Fotos del negocio: cámara, galería, lectura de la fachada, visor y borrado. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FotosTest {

    /**
     * A fresh MainActivity is launched for each test, so no screen state carries over between
     * them.
     */
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /** Contesta a la cámara escribiendo [jpeg] donde pidió la foto, con la rotación EXIF dada. */
    private fun Regla.tomarFoto(jpeg: ByteArray, rotacion: Int = ExifInterface.ORIENTATION_NORMAL) {
        tocar("Tomar foto")
        val pedido = siguientePedido()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.action)
        // Only the last path segment of the URI in EXTRA_OUTPUT is used, and the bytes go under
        // that name inside the cache's fotos folder.
        val uri = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val archivo = File(File(app.cacheDir, "fotos"), uri.lastPathSegment!!)
        archivo.writeBytes(jpeg)
        // The EXIF tag is written after writeBytes, because writeBytes replaces the whole file and
        // would drop an earlier tag.
        ExifInterface(archivo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$rotacion"); saveAttributes() }
        responder(pedido)
    }

    @Test
    fun laFotoDeLaCamaraSePreparaYSeEncola() = with(regla) {
        entrar(negocio())
        // A 3200x2400 frame tagged ROTATE_90 is upright as 2400x3200, and the expected 1200x1600
        // below is that portrait image at half size.
        tomarFoto(fachada("FARMACIA", ancho = 3200, alto = 2400), ExifInterface.ORIENTATION_ROTATE_90)
        esperarQue(60_000) { guardado()!!.fotos.isNotEmpty() }

        val foto = guardado()!!.fotos.single()
        assertEquals("fachada", foto.tipo)
        // inJustDecodeBounds fills only outWidth and outHeight and does not load the pixels.
        val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(foto.archivo, medidas)
        assertEquals(1200, medidas.outWidth)
        assertEquals(1600, medidas.outHeight)
        assertTrue(datos.cola.any { it is SubirFoto && it.fotoId == foto.id })
        // The camera's temporary file must be gone once the photo is stored, leaving the cache
        // folder empty or absent.
        assertTrue(File(app.cacheDir, "fotos").listFiles().isNullOrEmpty())
    }

    @Test
    fun lasFotosDeUnNegocioNuevoEsperanYLoSiguenAlGuardar() = with(regla) {
        // No business is open, so the photo is attached to one that does not exist yet.
        entrar(abrir = null)
        tocar("Mapa")
        // A long press on the map center offers to add a new business at that point.
        onRoot().performTouchInput { longClick(center) }
        tocar("Agregar aquí")
        tocar("Interior")
        val galeria = File(app.filesDir, "galeria.jpg").apply { writeBytes(fachada("INTERIOR")) }
        tocar("Galería")
        val pedido = siguientePedido()
        responder(pedido, android.content.Intent().setData(Uri.fromFile(galeria)))
        esperar("Interior · al guardar", ms = 60_000)
        // The photo is shown as waiting for the save, and nothing is stored until the business
        // itself is saved.
        assertTrue(datos.negocios.isEmpty())

        escribir("Nombre del negocio *", "Papelería Centro")
        tocar("Guardar negocio")
        esperarQue { datos.negocios.singleOrNull()?.fotos.orEmpty().isNotEmpty() }
        val n = datos.negocios.single()
        assertEquals(listOf("interior"), n.fotos.map { it.tipo })
        assertTrue(datos.cola.any { it is SubirFoto && it.negocioId == n.id })
        // Picking from the gallery must leave the user's original file in place.
        assertTrue(galeria.exists())
    }

    @Test
    fun laFachadaLeidaOfreceTelefonoNombreYGiro() = with(regla) {
        // A placeholder name, no phone and no giro give each suggestion read from the sign a field
        // to fill.
        entrar(negocio(nombre = "Por nombrar", telefono = null).copy(giro = null))
        tomarFoto(fachada("FARMACIA LUPITA", "Tel 312 4567"))
        esperar("Esto leí en la foto", ms = 60_000)
        esperar("443 312 4567")
        // The sign shows only seven digits, so the screen adds lada 443 to make 443 312 4567.
        esperar("Tenía 7 dígitos: le puse la lada 443")
        esperar("Farmacia")

        tocarDescripcion("Escribirle por WhatsApp")
        // The link uses the completed number with 52 in front, that is 52 followed by 4433124567.
        assertTrue(siguienteIntent()!!.data.toString().startsWith("https://wa.me/524433124567"))
        tocar("Usar")
        tocar("Farmacia Lupita")
        tocar("Guardar cambios")
        esperarQue { guardado()?.telefono == "443 312 4567" }
        assertEquals("Farmacia Lupita", guardado()!!.nombre)
        assertEquals("Farmacia", guardado()!!.giro)
    }

    @Test
    fun elVisorMuestraLaFotoYLaBorraConConfirmacion() = with(regla) {
        val archivo = File(app.almacen.dirFotos, "f1.jpg").apply { writeBytes(fachada("FARMACIA")) }
        // The photo is marked as not uploaded, which gives it the Por subir badge used here to
        // open the viewer.
        entrar(negocio().copy(fotos = listOf(Foto("f1", "fachada", "2025-01-10T10:00:00Z", archivo.path, subida = false))))
        onNode(hasContentDescription("Por subir")).performClick()
        esperar("por subir", substring = true)
        tocarDescripcion("Borrar")
        esperar("¿Borrar esta foto?")
        // The confirm button is the last node with the text Borrar.
        tocarUltimo("Borrar")
        esperarQue { guardado()!!.fotos.isEmpty() }
        assertTrue(datos.cola.any { it is BorrarFoto && it.fotoId == "f1" })
        esperarQue { sinTexto("¿Borrar esta foto?") }
        // Deleting queues BorrarFoto and also removes the local JPEG.
        assertFalse(archivo.exists())
    }
}
