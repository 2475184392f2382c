package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Ficha técnica de un negocio hecha por la IA: el producto que le queda ("ninguno" si no hay),
 * qué tan bien encaja ("alto", "medio" o "bajo") y cómo ofrecérselo.
 */
@Serializable
data class FichaTecnica(
    val producto: String = "ninguno",
    val encaje: String = "bajo",
    val resumen: String = "",
    val tamano: String = "",
    val loQueSeVe: List<String> = emptyList(),
    val porQue: List<String> = emptyList(),
    val comoOfrecerlo: List<String> = emptyList(),
    val argumentos: List<String> = emptyList(),
    val cuidado: List<String> = emptyList(),
    val siguientePaso: String = "",
    val faltaSaber: List<String> = emptyList(),
    val enlace: String? = null,
)
