package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Importar del DENUE: una búsqueda dentro de un rectángulo. */
@Serializable
data class ImportarDenue(
    val busqueda: String,
    val rectangulo: Rectangulo,
)
