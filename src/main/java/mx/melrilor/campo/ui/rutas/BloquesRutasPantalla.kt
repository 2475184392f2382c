/*
 * Provides the title, a decorative route icon and two section headings for the list of routes. The
 * headings take a LazyItemScope receiver, so they can be passed directly as item content in a lazy
 * list.
 */
package mx.melrilor.campo.ui.rutas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import mx.melrilor.campo.ui.Seccion

internal object BloquesRutasPantalla {
  val tituloRutas: @Composable () -> Unit = { Text("Rutas") }

  val iconoRuta: @Composable () -> Unit = { Icon(Icons.Default.Route, null) }

  val seccionHoy: @Composable LazyItemScope.() -> Unit = { Seccion("Hoy y próximas") }

  val seccionAnteriores: @Composable LazyItemScope.() -> Unit = { Seccion("Anteriores") }
}
