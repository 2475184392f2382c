package mx.melrilor.campo.datos

/**
 * Si esta operación, al encolarse, vuelve innecesaria a [otra]: solo se
 * reemplazan entre sí los guardados de negocio, de visita o de recordatorio
 * con el mismo id. Lo demás se conserva.
 */
fun Operacion.reemplaza(otra: Operacion): Boolean = when {
    this is GuardarNegocio && otra is GuardarNegocio ->
        negocio.id == otra.negocio.id
    this is GuardarVisita && otra is GuardarVisita ->
        visita.id == otra.visita.id
    this is GuardarRecordatorio && otra is GuardarRecordatorio ->
        recordatorio.id == otra.recordatorio.id
    else -> false
}

/**
 * Encola [op] reemplazando la primera anterior que coalesce con ella, si la hay.
 * No modifica la lista original: devuelve una nueva.
 */
fun List<Operacion>.encolar(op: Operacion): List<Operacion> {
    // Only the first matching entry is replaced; any later duplicate stays queued.
    val i = indexOfFirst { op.reemplaza(it) }
    return if (i >= 0) {
        // The new operation takes the old entry's slot, keeping its place in the queue order.
        toMutableList().also { it[i] = op }
    } else {
        this + op
    }
}
