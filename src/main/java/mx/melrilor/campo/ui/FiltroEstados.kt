package mx.melrilor.campo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Producto
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.ui.tema.Nx

/** Etiqueta del filtro para contactos SIN producto asignado. */
const val SIN_PRODUCTO = "ninguno"

/** Colores translúcidos compartidos por los chips de filtro (estado y
 *  producto) para que se lean sobre el cartón de la app. */
@Composable
private fun coloresDeFiltro(): SelectableChipColors =
    FilterChipDefaults.filterChipColors(
        containerColor = Nx.panel.copy(alpha = 0.92f),
        selectedContainerColor = Nx.line2,
    )

/** Fila horizontal de píldoras de ESTADO con conteo (Clienta · Prospecto · …). */
@Composable
fun FiltroEstados(
    negocios: List<Negocio>,
    filtro: String?,
    alCambiar: (String?) -> Unit,
    modifier: Modifier = Modifier,
    relleno: PaddingValues = PaddingValues(horizontal = 12.dp),
    // Slot inicial opcional que se coloca al principio de la misma fila
    // scrolleable, antes del "Todos".
    inicio: @Composable RowScope.() -> Unit = {},
) {
    val conteo = negocios.groupingBy { it.estado }.eachCount()
    // This is computed once per composition and shared by every chip in the row.
    val colores = coloresDeFiltro()
    // Padding comes after horizontalScroll, so it sits inside the scrolling content and moves with
    // the chips.
    Row(
        modifier
            .horizontalScroll(rememberScrollState())
            .padding(relleno),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The slot sits inside the same scrolling row, so whatever it emits gets the same 8 dp
        // spacing as the chips.
        inicio()
        // This chip is selected only while no filter is set, and its count is the whole list.
        FilterChip(
            selected = filtro == null,
            onClick = remember(alCambiar) { { alCambiar(null) } },
            label = { Text("Todos · ${negocios.size}") },
            colors = colores,
        )
        // Chips follow the declaration order of EstadoNegocio.entries. The click lambda is keyed
        // on filtro because tapping it either selects this state or clears the filter, depending
        // on what is selected now.
        EstadoNegocio.entries.forEach { e ->
            FilterChip(
                selected = filtro == e.id,
                onClick = remember(alCambiar, filtro, e) {
                    { alCambiar(if (filtro == e.id) null else e.id) }
                },
                label = { Text("${e.nombre} · ${conteo[e.id] ?: 0}") },
                leadingIcon = {
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(e.color, CorteN),
                    )
                },
                colors = colores,
            )
        }
    }
}

/**
 * Filtro por PRODUCTO, con el color de cada producto y "Otros" para los
 * contactos sin producto.
 */
@Composable
fun FiltroProductos(
    negocios: List<Negocio>,
    productos: List<Producto>,
    filtro: String?,
    alCambiar: (String?) -> Unit,
    modifier: Modifier = Modifier,
    relleno: PaddingValues = PaddingValues(horizontal = 12.dp),
    inicio: @Composable RowScope.() -> Unit = {},
) {
    // Entries with a null producto are counted under SIN_PRODUCTO, so the "Otros" chip finds them
    // with the same key. For example, [x, null, x] gives {x=2, ninguno=1}.
    val conteo = negocios.groupingBy { n -> n.producto ?: SIN_PRODUCTO }.eachCount()
    // The product row uses the same shared chip colours as the state row.
    val colores = coloresDeFiltro()
    // Productos en su color de catálogo, + "Otros".
    val chips = productos.map { Triple(it.id, it.nombre, colorDeNegocio(it.id)) } +
        Triple(SIN_PRODUCTO, "Otros", colorDeNegocio(null))
    // The layout matches the state row, so the two rows line up when shown together.
    Row(
        modifier
            .horizontalScroll(rememberScrollState())
            .padding(relleno),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        inicio()
        FilterChip(
            selected = filtro == null,
            onClick = remember(alCambiar) { { alCambiar(null) } },
            label = { Text("Todos · ${negocios.size}") },
            colors = colores,
        )
        // "Otros" is always the last chip, and selecting it sends SIN_PRODUCTO. The caller must
        // test against that constant to keep only the contacts without a product.
        chips.forEach { (id, nombre, color) ->
            FilterChip(
                selected = filtro == id,
                onClick = remember(alCambiar, filtro, id) {
                    { alCambiar(if (filtro == id) null else id) }
                },
                label = { Text("$nombre · ${conteo[id] ?: 0}") },
                leadingIcon = {
                    Box(
                        Modifier
                            .size(12.dp)
                            .background(color, CircleShape),
                    )
                },
                colors = colores,
            )
        }
    }
}
