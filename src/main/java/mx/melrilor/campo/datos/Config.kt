/*
 * Holds the app's settings as an immutable value that kotlinx.serialization can read and write.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Decoded input must supply usuario, productos and centro; any other field it leaves out takes the
 * default shown here.
 */
@Serializable
data class Config(
    val usuario    : Usuario,
    val productos  : List<Producto>,
    val centro     : Centro,
    val denue      : Boolean = false,
    val busquedas  : List<BusquedasSugeridas> = emptyList(),
    val giros      : List<String> = emptyList(),
    val sitio      : String = "https://campo.example",
    // Territorio activo por defecto.
    val territorioActual : String = "morelia",
    // Lada telefónica por defecto.
    val lada       : String = "443",
    val territorios: List<Territorio> = emptyList(),
)
