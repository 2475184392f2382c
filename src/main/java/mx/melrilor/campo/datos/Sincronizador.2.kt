package mx.melrilor.campo.datos

/**
 * Devuelve [d] tal como queda después de que [op] llegó a la nube: la foto, el apunte o el
 * recordatorio que subió se marca sincronizado y la operación sale de la cola.
 */
fun despuesDeSubir(d: Datos, op: Operacion): Datos {
    // Only photo and note uploads mark anything inside businesses; ids that match nothing leave
    // the list unchanged.
    val negocios = when (op) {
        is SubirFoto -> d.negocios.map { negocio ->
            if (negocio.id == op.negocioId) {
                negocio.copy(fotos = negocio.fotos.map { foto ->
                    if (foto.id == op.fotoId) foto.copy(sincronizada = true) else foto
                })
            } else {
                negocio
            }
        }
        is GuardarApunte -> d.negocios.map { negocio ->
            if (negocio.id == op.negocioId) {
                negocio.copy(apuntes = negocio.apuntes.map { apunte ->
                    if (apunte.id == op.apunte.id) apunte.copy(sincronizada = true) else apunte
                })
            } else {
                negocio
            }
        }
        else -> d.negocios
    }
    val recordatorios = if (op is GuardarRecordatorio) {
        d.recordatorios.map { recordatorio ->
            if (recordatorio.id == op.recordatorio.id) recordatorio.copy(sincronizado = true) else recordatorio
        }
    } else {
        d.recordatorios
    }
    // Every queue entry equal to op is dropped, not just the first; if none matches, the queue
    // stays as it is.
    return d.copy(
        negocios = negocios,
        cola = d.cola.filter { it != op },
        recordatorios = recordatorios,
    )
}
