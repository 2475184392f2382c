package mx.melrilor.campo.datos

/**
 * Negocio con el estado ya aplicado tras una visita (no muta el original).
 *
 * Al ligarlo a un hub, si estaba por visitar o visitado y no se eligió estado a mano, pasa a
 * "interesado". Una visita hecha a un negocio por visitar lo deja "visitado". Un estado elegido
 * a mano siempre gana.
 */
fun Negocio.despuesDeVisita(
    estadoVisita: String,
    productoId: String?,
    negocioEstado: String?,
    alHub: Boolean,
): Negocio {
    // The hub check runs first, so a hub visit turns "visitado" into "interesado" whatever
    // estadoVisita is. Any non-null negocioEstado wins in every branch.
    val estados = if (alHub && (estado == "por_visitar" || estado == "visitado") && negocioEstado == null) "interesado"
        else if (negocioEstado == null) if (estadoVisita == "hecha" && estado == "por_visitar") "visitado" else estado
        else negocioEstado
    // A productoId already listed is not added twice, and a null one leaves the list unchanged.
    val productosNuevos = if (productoId != null && productoId !in productos) productos + productoId else productos
    return copy(estado = estados, productos = productosNuevos)
}
