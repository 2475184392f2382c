/*
 * Feeds simulated GPS fixes through Robolectric's LocationManager shadow. With them it checks how
 * the business screen fixes its position, how a pin placed by hand replaces it, and how a visit
 * records where it was logged. Every test starts with fine-location permission granted and the GPS
 * provider enabled. lectura advances the main looper, then delivers one fix stamped later than the
 * last one.
 */
package mx.melrilor.campo.ui.negocio

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.datos.GuardarVisita
import mx.melrilor.campo.datos.MandarAlHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Ubicar el negocio (GPS y selector de punto) y anotar una visita con la posición. */
@RunWith(AndroidJUnit4::class)
class UbicacionYVisitaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use takes the shadow of the current application's LocationManager.
     */
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Starts at the wall clock and grows by 5 s per fix, so fix times always increase.
     */
    private var reloj = System.currentTimeMillis()

    @Before
    fun conPermisoDeUbicacion() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Una lectura del GPS; antes pasa el segundo que el pedido pone entre lecturas. */
    private fun Regla.lectura(lat: Double, lng: Double, metros: Float) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        gps.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; accuracy = metros; reloj += 5_000; time = reloj
                // The elapsed-realtime stamp is set to the current value so the fix reads as
                // fresh.
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            },
        )
        // waitForIdle lets the screen recompose with the new accuracy before anything is asserted.
        waitForIdle()
    }

    @Test
    fun fijaConGpsDejaDeBuscarYSigueHastaQueAlcanza() = with(regla) {
        entrar(negocio())
        tocar("Fijar con GPS")
        esperar("GPS afinando…")
        // A fix of ±30 m does not end the search by itself, so it keeps refining.
        lectura(19.72, -101.17, 30f)
        esperar("GPS afinando · ±30 m")
        // Stopping keeps the best fix so far, shown without the afinando label.
        tocar("Dejar de buscar")
        esperar("GPS · ±30 m")

        tocar("Fijar con GPS")
        esperar("GPS afinando · ±30 m")
        // A fix of ±4 m ends the search without a tap, and the button returns to Fijar con GPS.
        lectura(19.7101, -101.1801, 4f)
        esperar("GPS · ±4 m")
        esperar("Fijar con GPS")
        tocar("Guardar cambios")
        // The saved precision is the 4 m accuracy of the fix that ended the search.
        esperarQue { guardado()!!.precision == 4.0 }
        assertEquals(19.7101, guardado()!!.lat, 1e-9)
    }

    @Test
    fun elSelectorDePuntoMueveElPin() = with(regla) {
        entrar(negocio())
        tocar("Acomodar")
        esperar("Mueve el mapa hasta que la mira quede en la puerta del negocio")
        // Dragging the map by (-200, 150) px under the fixed sight moves the chosen point away
        // from the default coordinates.
        onNode(isDialog()).performTouchInput { swipe(center, center + Offset(-200f, 150f), 300) }
        tocar("Usar esta ubicación")
        esperar("Acomodada en el mapa")
        tocar("Guardar cambios")
        esperarQue { guardado()!!.lng != -101.192 }
        assertNotEquals(19.7026, guardado()!!.lat)
        // A pin placed by hand has no GPS accuracy, so precision is cleared.
        assertNull(guardado()!!.precision)
    }

    @Test
    fun anotaLaVisitaConSuPosicionYApareceEnElHistorial() = with(regla) {
        entrar(negocio())
        // A fix delivered before the visit opens gives the visit a position to record.
        lectura(19.7027, -101.1921, 6f)
        val producto = campo().config.productos.first()
        tocar("Registrar visita")
        esperar("Visita a Farmacia Lupita")
        tocarUltimo(producto.nombre)
        tocar("Le interesa")
        escribir("Notas (opcional)", "Volver el viernes con la demo")
        tocar("Guardar visita")

        esperarQue { datos.visitas.isNotEmpty() }
        val v = datos.visitas.single()
        assertEquals("hecha", v.estado)
        assertEquals("Volver el viernes con la demo", v.resultado)
        assertEquals(producto.id, v.productoId)
        assertEquals(19.7027, v.lat!!, 1e-9)
        // Choosing Le interesa also moves the business state to interesado.
        assertEquals("interesado", guardado()!!.estado)
        assertTrue(datos.cola.any { it is GuardarVisita })
        // Logging a visit queues a MandarAlHub job as well as GuardarVisita.
        assertTrue(datos.cola.any { it is MandarAlHub })
        esperar("Volver el viernes con la demo")
        // The history line names the product that was offered.
        esperar("Le ofreció ${producto.nombre}")
    }
}
