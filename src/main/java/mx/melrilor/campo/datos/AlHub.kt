package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Cuerpo de [MandarAlHub]: el producto que se ofrece y, si lo hay, el resultado de la visita. */
@Serializable
data class AlHub(val productoId: String, val resultado: String? = null)
