package mx.melrilor.campo.ui.discurso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mx.melrilor.campo.datos.Discurso
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.ui.CampoViewModel

// --- Preparación del discurso ------------------------------------------

/** Arma el discurso del producto elegido con las notas captadas en su fila. */
internal fun preparar(
    campo: CampoViewModel,
    negocio: Negocio,
    scope: CoroutineScope,
    aviso: androidx.compose.runtime.MutableState<String?>,
    productoId: androidx.compose.runtime.MutableState<String?>,
    discurso: androidx.compose.runtime.MutableState<Discurso?>,
    preparando: androidx.compose.runtime.MutableState<Boolean>,
    atiende: androidx.compose.runtime.MutableState<String>,
    tamano: androidx.compose.runtime.MutableState<String>,
    hoyUsan: androidx.compose.runtime.MutableState<String>,
    interes: androidx.compose.runtime.MutableState<List<String>>,
    nota: androidx.compose.runtime.MutableState<String>,
) {
    // No selected product, or an unknown id, returns without touching any state.
    val producto = negocio.productos.firstOrNull { it.id == productoId.value } ?: return
    val intencion = hallarIntencion(negocio.csv, producto.nombre)
    // If the matched intention has no closing objection, it borrows the first one found among any
    // of the business's intentions.
    val objecion = intencion?.objecionCierre
        ?: negocio.intenciones.mapNotNull { it.objecionCierre }.firstOrNull()
    // Blank fields become null, while interes passes through even when empty.
    val contexto = ContextoDiscurso(
        atiende = atiende.value.takeIf { it.isNotEmpty() },
        tamano = tamano.value.takeIf { it.isNotEmpty() },
        hoyUsan = hoyUsan.value.takeIf { it.isNotEmpty() },
        interes = interes.value,
        nota = nota.value.takeIf { it.isNotEmpty() },
    )
    if (intencion != null) {
        // Tenemos respaldo del CSV: el argumento sale de ahí, y el modelo solo pule.
        val base = Discurso(
            abrir = intencion.abrir,
            comprador = intencion.comprador,
            beneficio = intencion.beneficio,
            pruebaOperacion = intencion.pruebaOperacion,
            objecion = objecion,
            objecionRespuesta = intencion.objecionRespuesta,
            cierre = intencion.cierre,
        )
        // The CSV version is shown at once, so the sheet has a complete discourse even while
        // polishing runs or if it fails.
        discurso.value = base
        scope.launch {
            preparando.value = true
            aviso.value = null
            val pulido = campo.servicios.discursos.mejorarArgumento(negocio, producto, base, contexto)
            // A null result keeps the CSV base and sets no warning, since that base is already
            // usable.
            if (pulido != null) discurso.value = pulido
            preparando.value = false
        }
    } else {
        // Sin respaldo: el modelo compone el discurso desde cero.
        scope.launch {
            preparando.value = true
            aviso.value = null
            val escrito = campo.servicios.discursos.redactarDiscurso(negocio, producto, contexto)
            preparando.value = false
            if (escrito != null) discurso.value = escrito
            else aviso.value = "No pude escribirlo ahora. Vuelve a intentar en un momento."
        }
    }
}
