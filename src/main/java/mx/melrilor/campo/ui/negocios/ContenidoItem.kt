package mx.melrilor.campo.ui.negocios

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.tema.Nx

internal class ContenidoItem(
    private val items: List<Pair<Negocio, Double>>,
    private val campo: CampoViewModel,
    private val abrirNegocio: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, indice: Int) {
        // indice must lie within items; each row shows one Negocio with its Double distance.
        val (negocio, distancia) = items[indice]
        FilaNegocio(
            negocio,
            distancia,
            campo.carrito.contains(negocio.id),
            { abrirNegocio(negocio.id) },
            { campo.alternarCarrito(negocio.id) },
        )
        // Drawn after every row, the last one included.
        HorizontalDivider(color = Nx.line)
    }
}
