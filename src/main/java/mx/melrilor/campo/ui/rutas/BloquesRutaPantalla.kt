/*
 * Collects the fixed UI pieces for the screen of a single route: top-bar icons, text and icon
 * pairs for sorting, renaming and deleting, stop actions, and the labels and buttons for editing
 * and deleting a route. Each piece is a composable lambda held in a val of a singleton object, so
 * it is built once and callers reuse the same instance instead of making a new lambda on each
 * recomposition. The receiver type decides the slot: RowScope lambdas go in Material 3 button
 * content, and the rest go in icon, text, title or label parameters.
 */
package mx.melrilor.campo.ui.rutas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.ui.tema.Nx

internal object BloquesRutaPantalla {
  val iconoRegresar: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar")
  }

  val iconoMasOpciones: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = "Más opciones")
  }

  val textoOrdenarPendientes: @Composable () -> Unit = { Text("Ordenar pendientes por cercanía") }

  /**
   * A null description marks this icon, and the edit and delete icons below it, as decorative.
   * Accessibility services then skip them and rely on the matching text lambdas for the wording.
   */
  val iconoOrdenar: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Sort, null) }

  val textoCambiarNombreFecha: @Composable () -> Unit = { Text("Cambiar nombre o fecha") }

  val iconoEditar: @Composable () -> Unit = { Icon(Icons.Default.Edit, null) }

  val textoBorrarRuta: @Composable () -> Unit = { Text("Borrar ruta") }

  val iconoBorrar: @Composable () -> Unit = { Icon(Icons.Default.Delete, null) }

  val iconoLlamar: @Composable () -> Unit =
    { Icon(Icons.Default.Phone, contentDescription = "Llamar", tint = Nx.cyan) }

  /**
   * This icon is 18 dp, larger than the 16 dp icon of the Maps button. The 6 dp start padding
   * separates the label from the icon inside the button row.
   */
  val botonNavegar: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Navigation, null, Modifier.size(18.dp))
    Text("Navegar", Modifier.padding(start = 6.dp))
  }

  val botonAnotarVisita: @Composable RowScope.() -> Unit = { Text("Anotar visita") }

  val botonAbrirMaps: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Map, null, Modifier.size(16.dp))
    Text("Abrir las siguientes en Google Maps", Modifier.padding(start = 6.dp))
  }

  val botonGuardar: @Composable RowScope.() -> Unit = { Text("Guardar") }

  val botonCancelarEdicion: @Composable RowScope.() -> Unit = { Text("Cancelar") }

  val textoCambiarRuta: @Composable () -> Unit = { Text("Cambiar ruta") }

  val etiquetaNombre: @Composable () -> Unit = { Text("Nombre") }

  /**
   * The label only tells the user to type year-month-day. Nothing in this lambda checks the date
   * that is entered.
   */
  val etiquetaFecha: @Composable () -> Unit = { Text("Fecha (AAAA-MM-DD)") }

  /**
   * Unlike every other text in this object, this label sets its own color, taken from Nx.bad.
   */
  val botonBorrar: @Composable RowScope.() -> Unit = { Text("Borrar", color = Nx.bad) }

  val botonCancelarBorrar: @Composable RowScope.() -> Unit = { Text("Cancelar") }

  val textoConfirmarBorrar: @Composable () -> Unit = { Text("¿Borrar esta ruta?") }

  val textoAdvertenciaBorrar: @Composable () -> Unit =
    { Text("Se borran sus paradas. Los negocios y las visitas ya anotadas en ellos se quedan.") }

  val botonAnotar: @Composable RowScope.() -> Unit = { Text("Anotar") }

  val iconoQuitarDeRuta: @Composable () -> Unit =
    { Icon(Icons.Default.Close, contentDescription = "Quitar de la ruta", tint = Nx.muted) }
}
