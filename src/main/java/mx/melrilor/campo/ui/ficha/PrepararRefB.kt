package mx.melrilor.campo.ui.ficha

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.ui.CampoViewModel

// Referencia a preparar con el estado capturado de la hoja.
internal class PrepararRefB(
    private val campo: CampoViewModel,
    private val scope: CoroutineScope,
    private val error: MutableState<String>,
    private val preparando: MutableState<Boolean>,
    private val n: Negocio,
) : Function0<Unit> {
    /**
     * n is fixed when built, so each click prepares that same Negocio and writes the same holders.
     */
    override fun invoke() {
        `FichaTecnicaHoja$preparar`(campo, scope, error, preparando, n)
    }
}
