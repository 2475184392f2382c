package mx.melrilor.campo.ui.rutas

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Visita
import mx.melrilor.campo.ui.tema.Nx

class ContenidoFila(
    private val elementos: List<*>,
    private val abrirNegocio: (String) -> Unit,
    private val vm: RutaViewModel,
    private val hojaDelegate: MutableState<Pair<Visita, Negocio>?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Every element must be a Pair of Visita and Negocio; anything else throws here, and i
        // must be a valid index.
        val (visita, negocio) = elementos[i] as Pair<Visita, Negocio>
        FilaParada(
            visita = visita,
            negocio = negocio,
            onClick = { abrirNegocio(negocio.id) },
            onVisitar = { hojaDelegate.value = visita to negocio },
            onQuitar = { vm.quitar(visita.id) },
        )
        // A divider follows every row, including the last.
        HorizontalDivider(
            Modifier.padding(horizontal = 16.dp),
            color = Nx.line,
        )
    }
}
