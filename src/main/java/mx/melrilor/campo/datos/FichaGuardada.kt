package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Una ficha técnica guardada. */
@Serializable
data class FichaGuardada(val ficha: FichaTecnica, val hecha: String)
