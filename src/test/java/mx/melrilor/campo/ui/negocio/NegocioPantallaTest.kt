/*
 * Tests the single-business screen: creating a business from a map point, editing it, leaving with
 * or without saving, and deleting it. It also covers the call, WhatsApp and map intents, the route
 * cart and sending to the Hub. Each action is checked against both the stored record (datos,
 * guardado()) and the jobs placed in datos.cola. Outgoing intents are read back with
 * siguienteIntent in the order the taps fired them. Validation messages are cleared with
 * pasarAviso before the next step.
 */
package mx.melrilor.campo.ui.negocio

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.datos.BorrarNegocio
import mx.melrilor.campo.datos.GuardarNegocio
import mx.melrilor.campo.datos.MandarAlHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Alta, edición, salida, borrado, contacto, ruta y Hub desde la pantalla del negocio. */
@RunWith(AndroidJUnit4::class)
class NegocioPantallaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun registraUnNegocioEnElPuntoDelMapaConSusRevisiones() = with(regla) {
        entrar(abrir = null)
        tocar("Mapa")
        // waitForIdle lets the map lay out before the long press lands on its center.
        waitForIdle()
        onRoot().performTouchInput { longClick(center) }
        tocar("Agregar aquí")
        esperar("Nuevo negocio")

        // Saving with an empty name must be refused with a message.
        tocar("Guardar negocio")
        esperar("Escribe el nombre del negocio")
        pasarAviso()
        escribir("Nombre del negocio *", "Tortillería La Güera")
        // Five digits are short of ten, so the save is refused again and the store stays empty.
        escribir("Teléfono (10 dígitos)", "44312")
        tocar("Guardar negocio")
        esperar("El teléfono debe tener 10 dígitos")
        pasarAviso()
        assertTrue(datos.negocios.isEmpty())

        // Spaces are accepted, since 443 123 4567 still has ten digits.
        escribir("Teléfono (10 dígitos)", "443 123 4567")
        tocar("Guardar negocio")
        esperarQue { datos.negocios.isNotEmpty() }
        val n = datos.negocios.single()
        assertEquals("Tortillería La Güera", n.nombre)
        // A record created on this screen is expected to have origin campo and territory morelia.
        assertEquals("campo", n.origen)
        assertEquals("morelia", n.territorioId)
        assertTrue(datos.cola.any { it is GuardarNegocio })
        // After the first save the button reads Guardar cambios, so the screen is now editing the
        // stored record.
        esperar("Guardar cambios")
    }

    @Test
    fun editaUnNegocioGuardado() = with(regla) {
        entrar(negocio())
        // With no edits yet there is nothing to save, so the button starts disabled.
        onNodeWithText("Guardar cambios").assertIsNotEnabled()
        escribir("Nombre del negocio *", "Farmacia Lupita II")
        tocar("Guardar cambios")
        esperarQue { guardado()?.nombre == "Farmacia Lupita II" }
        assertTrue(datos.cola.any { it is GuardarNegocio })
    }

    @Test
    fun alSalirConCambiosGuardaYSoloCierraTrasGuardar() = with(regla) {
        entrar(negocio())
        // Two digits make the phone invalid, which must block the save-and-exit path.
        escribir("Teléfono (10 dígitos)", "12")
        tocarDescripcion("Volver")
        tocar("Guardar y salir")
        esperar("El teléfono debe tener 10 dígitos")
        // Registrar visita is still on screen, which shows the screen stayed open after the failed
        // save.
        assertTrue(onAllNodes(hasText("Registrar visita")).fetchSemanticsNodes().isNotEmpty())

        escribir("Teléfono (10 dígitos)", "4439876543")
        tocarDescripcion("Volver")
        tocar("Guardar y salir")
        esperarQue { sinTexto("Registrar visita") }
        // The phone is stored as the digits typed, with no added spacing.
        assertEquals("4439876543", guardado()?.telefono)
    }

    @Test
    fun alSalirSinGuardarSeDescartanLosCambios() = with(regla) {
        entrar(negocio())
        escribir("Nombre del negocio *", "Otro nombre")
        tocarDescripcion("Volver")
        tocar("Salir sin guardar")
        esperarQue { sinTexto("Registrar visita") }
        // Leaving without saving keeps the stored name unchanged.
        assertEquals("Farmacia Lupita", guardado()?.nombre)
    }

    @Test
    fun borraElNegocioConConfirmacionYCierra() = with(regla) {
        entrar(negocio())
        tocar("Eliminar")
        esperar("¿Seguro que quieres eliminar este negocio?")
        // The dialog's confirm button is the last node with the text Eliminar.
        tocarUltimo("Eliminar")
        // Two conditions must hold: the record is gone and the screen has closed.
        esperarQue { guardado() == null && sinTexto("Registrar visita") }
        assertTrue(datos.cola.any { it is BorrarNegocio })
    }

    @Test
    fun llamaEscribeYAbreLosMapas() = with(regla) {
        entrar(negocio().copy(whatsapp = "4437654321"))
        tocar("Llamar")
        // The default business's phone is dialed as ten plain digits in a tel: URI.
        assertEquals("tel:4431234567", siguienteIntent()?.data.toString())

        tocar("WhatsApp")
        val wa = siguienteIntent()!!
        assertTrue(wa.data.toString(), wa.data.toString().startsWith("https://wa.me/524431234567?text="))
        // The message travels in the text query parameter and must not be blank.
        assertTrue(wa.data!!.getQueryParameter("text")!!.isNotBlank())

        // There are two WhatsApp icons: the first uses the main phone and the second the separate
        // whatsapp number set above.
        val iconos = onAllNodes(androidx.compose.ui.test.hasContentDescription("Escribirle por WhatsApp"))
        iconos[0].apply { performScrollTo() }.performClick()
        assertTrue(siguienteIntent()!!.data.toString().startsWith("https://wa.me/524431234567"))
        iconos[1].apply { performScrollTo() }.performClick()
        assertTrue(siguienteIntent()!!.data.toString().startsWith("https://wa.me/524437654321"))

        tocar("Cómo llegar")
        // Directions carry the business coordinates, with the comma URL-encoded as %2C.
        assertTrue(siguienteIntent()!!.data.toString().contains("destination=19.7026%2C-101.192"))
        tocar("Ver en Google Maps")
        assertTrue(siguienteIntent()!!.data.toString().contains("maps/search"))
        tocar("Ver la calle")
        val calle = siguienteIntent()!!
        assertEquals(Intent.ACTION_VIEW, calle.action)
        // Street view is requested with the pano map action in an ACTION_VIEW intent.
        assertTrue(calle.data.toString().contains("map_action=pano"))
    }

    @Test
    fun alternaLaRutaYMuestraPuntajeVerificacionYDenue() = with(regla) {
        entrar(
            negocio().copy(
                origen = "denue", actividad = "Comercio al por menor de medicamentos", personal = "0 a 5 personas",
                scoreTotal = 82, scoreNivel = "A", nivelVerificacion = "verificado_campo", ciudad = "Morelia",
            ),
        )
        // Each field set in the copy above gets its own line on screen. Score and level are joined
        // as "82 pts · Nivel A".
        esperar("82 pts · Nivel A")
        esperar("Verificado en campo")
        esperar("Comercio al por menor de medicamentos")
        // A record with origin denue shows the INEGI source line.
        esperar("Fuente: INEGI, DENUE")
        tocar("A la ruta")
        esperar("En la ruta")
        // The route toggle puts the business id n1 into the cart kept by campo().
        assertEquals(listOf("n1"), campo().carrito.toList())
    }

    @Test
    fun mandaAlHubConUnProductoYUnTelefonoValido() = with(regla) {
        entrar(negocio(telefono = null))
        val producto = campo().config.productos.first()
        tocar("Mandar al Hub")
        // The send button stays disabled until a product is chosen.
        onAllNodes(hasText("Enviar"))[0].assertIsNotEnabled()
        tocarUltimo(producto.nombre)
        tocar("Enviar")
        esperar("Anota el teléfono del negocio (10 dígitos) para mandarlo al Hub")
        // With no phone the send is refused and no MandarAlHub job is queued.
        assertTrue(datos.cola.none { it is MandarAlHub })
        tocar("Cancelar")

        escribir("Teléfono (10 dígitos)", "4431234567")
        tocar("Mandar al Hub")
        tocarUltimo(producto.nombre)
        tocar("Enviar")
        esperarQue { datos.cola.any { it is MandarAlHub } }
        // A successful send also saves the phone typed on the screen and adds the chosen product
        // to the business.
        assertEquals("4431234567", guardado()?.telefono)
        assertTrue(producto.id in guardado()!!.productos)
        esperar("Se manda al Hub en cuanto haya señal.")
    }

    @Test
    fun elIndicadorDeSyncCuentaLoPendienteYAvisa() = with(regla) {
        entrar(negocio())
        escribir("Nombre del negocio *", "Farmacia Lupita II")
        tocar("Guardar cambios")
        // The session has no account, so the one saved edit counts as pending. The indicator's
        // content description is the same text the tap then shows.
        val aviso = "Sin cuenta · 1 cambios guardados en el teléfono. Se suben cuando entres con tu usuario del Hub."
        tocarDescripcion(aviso)
        esperar(aviso)
    }
}
