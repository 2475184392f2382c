/*
 * Supplies the conRutas data, which the route screen tests also use, and tests the Rutas list on a
 * 411dp by 891dp screen. conRutas starts from tresNegocios and adds three routes and four visits;
 * abrirCon starts MainActivity on the named tab with that data. The tests check each route's
 * progress, and the order of sections and routes by their height on screen. They also check
 * opening a route, and what the new-route button does depending on whether businesses were first
 * added on the Negocios tab.
 */
package mx.melrilor.campo.ui.rutas

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.datos.Datos
import mx.melrilor.campo.datos.Ruta
import mx.melrilor.campo.datos.Visita
import mx.melrilor.campo.ui.hoy
import mx.melrilor.campo.ui.negocios.abrirCon
import mx.melrilor.campo.ui.negocios.alturaDe
import mx.melrilor.campo.ui.negocios.botonRutaDe
import mx.melrilor.campo.ui.negocios.pestana
import mx.melrilor.campo.ui.negocios.tresNegocios
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Una ruta de hoy a medias, una vacía de mañana y una vieja. */
internal fun conRutas(d: Datos) = tresNegocios(d).copy(
    rutas = listOf(
        Ruta("r0", "Ruta de enero", "2020-01-15"),
        Ruta("r2", "Ruta de mañana", hoy().plusDays(1).toString()),
        Ruta("r1", "Ruta del centro", hoy().toString()),
    ),
    visitas = listOf(
        Visita("v1", "a", "r1", 1, "hecha"),
        Visita("v2", "b", "r1", 2),
        Visita("v3", "c", "r1", 3),
        Visita("v0", "c", "r0", 1, "no_estaba"),
    ),
)

/** La lista de rutas y el botón de ruta nueva. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class RutasPantallaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun muestraProximasYAnterioresConSuAvanceYAbreUna() {
        abrirCon(regla, "Rutas", ::conRutas)

        // r1 has one done visit out of three; r2 has no visits and shows 0 de 0; r0 has only v0,
        // whose estado no_estaba still counts as visited, giving 1 de 1.
        regla.onNodeWithText("1 de 3 visitados").assertIsDisplayed()
        regla.onNodeWithText("0 de 0 visitados").assertIsDisplayed()
        regla.onNodeWithText("1 de 1 visitados").assertIsDisplayed()
        // Próximas de la más cercana a la más lejana; luego las anteriores.
        assertTrue(regla.alturaDe("HOY Y PRÓXIMAS") < regla.alturaDe("Ruta del centro"))
        // conRutas stores r0, r2, r1, yet today's r1 shows above tomorrow's r2, so upcoming routes
        // are ordered by date and not by storage order.
        assertTrue(regla.alturaDe("Ruta del centro") < regla.alturaDe("Ruta de mañana"))
        // The January route falls under ANTERIORES, since its date is before today.
        assertTrue(regla.alturaDe("ANTERIORES") < regla.alturaDe("Ruta de enero"))

        regla.onNodeWithText("Ruta del centro").performClick()

        // The route screen shows no tab bar, so the Rutas tab node no longer exists.
        regla.onNode(pestana("Rutas")).assertDoesNotExist()
        regla.onNodeWithText("SIGUIENTE · 2").assertIsDisplayed()
    }

    @Test
    fun sinCarritoLaRutaNuevaAvisaYLlevaANegocios() {
        abrirCon(regla, "Rutas", ::conRutas)

        regla.onNodeWithText("Nueva ruta", useUnmergedTree = true).performClick()

        // With no business picked, the button switches to the Negocios tab and shows a message
        // containing "Elige los negocios".
        regla.onNode(pestana("Negocios")).assertIsSelected()
        regla.onNodeWithText("Elige los negocios", substring = true).assertIsDisplayed()
    }

    @Test
    fun conCarritoLaRutaNuevaAbreArmarRuta() {
        abrirCon(regla, "Negocios", ::conRutas)
        // Adding one business from its card makes the Rutas button read "Armar ruta · 1", and that
        // button opens the builder with that one stop.
        regla.botonRutaDe("Abarrotes Lupita").performClick()
        regla.onNode(pestana("Rutas")).performClick()

        regla.onNodeWithText("Armar ruta · 1", useUnmergedTree = true).performClick()

        regla.onNodeWithText("Guardar ruta · 1 paradas").assertIsDisplayed()
    }
}
