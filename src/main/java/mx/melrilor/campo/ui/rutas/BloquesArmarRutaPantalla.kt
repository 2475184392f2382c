/*
 * Holds the fixed UI pieces of the route-building screen. Each piece is a composable lambda stored
 * in a val of a singleton object, so it is built once and callers pass the same reference on every
 * recomposition. Lambdas with a RowScope receiver match the content slot of Material 3 buttons,
 * and the plain ones match icon, title and label parameters.
 */
package mx.melrilor.campo.ui.rutas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.ui.tema.Nx

internal object BloquesArmarRutaPantalla {
  val tituloArmarRuta: @Composable () -> Unit = { Text("Armar ruta") }

  val iconoRegresar: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar")
  }

  val etiquetaNombre: @Composable () -> Unit = { Text("Nombre") }

  /**
   * The icon's null description marks it as decorative, so accessibility services skip it and read
   * the Text instead. The 6 dp start padding keeps the label apart from the 16 dp icon inside the
   * button row.
   */
  val botonOrdenarCercania: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Sort, null, Modifier.size(16.dp))
    Text("Por cercanía", Modifier.padding(start = 6.dp))
  }

  val iconoSubir: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Subir")
  }

  val iconoBajar: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Bajar")
  }

  val iconoQuitar: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Quitar", tint = Nx.muted)
  }

  val botonListo: @Composable RowScope.() -> Unit = { Text("Listo") }

  val botonCancelar: @Composable RowScope.() -> Unit = { Text("Cancelar") }
}
