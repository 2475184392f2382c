package mx.melrilor.campo.ui.inicio

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Visita
import mx.melrilor.campo.ui.tema.Nx

/**
 * The first visit in each triple is never read here. The card shows the second visit's estado, and
 * a tap opens the business in the third slot.
 */
internal class VisitaNegocioItem(
    private val items: List<Triple<Visita?, Visita, Negocio>>,
    private val abrirNegocio: (Negocio) -> Unit,
    private val context: Context,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    // Item content as a composable; invoke() runs it with the caller's composer.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val (_, visita, negocio) = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(abrirNegocio, negocio) {
                { abrirNegocio(negocio) }
            }),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Nx.panel2),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(negocio.nombre, style = MaterialTheme.typography.titleSmall)
                Text("${visita.estado}")
            }
        }
    }

    /**
     * At runtime a composable lambda takes the composer and changed flags after its own
     * parameters, and this call relies on that. Changing content's parameters breaks the call.
     * (A cast to the 4-argument function type fails: Kotlin takes a ComposableLambda for a
     * 2-argument function.)
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(scope, index, composer, changed)
    }
}
