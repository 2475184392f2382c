package mx.melrilor.campo.datos

/**
 * Lo leído de una fachada: teléfonos, nombres posibles del negocio y su tipo,
 * si lo hay.
 */
data class LecturaFachada(
    val telefonos: List<TelefonoLeido>,
    val nombres: List<String>,
    val tipo: TipoNegocio?,
) {
    /**
     * True only when nothing was read: no phones, names or type.
     */
    val vacia: Boolean
        get() = telefonos.isEmpty() && nombres.isEmpty() && tipo == null
}
