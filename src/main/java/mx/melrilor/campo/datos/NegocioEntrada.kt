package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

// Entrada del mapa; en `origen` viene de qué fuente llegó.
@Serializable
data class NegocioEntrada(
    val id: String,
    val origen: String?,
    val origenId: String?,
    val nombre: String,
    val giro: String,
    val encargado: String,
    val telefono: String,
    val direccion: String,
    val lat: Double,
    val lng: Double,
    val precision: Double?,
    val estado: String,
    val productos: List<String>,
    val notas: String,
    // Datos opcionales: si no vienen, quedan vacíos o nulos.
    val whatsapp: String = "",
    val correo: String = "",
    val web: String = "",
    val facebook: String = "",
    val instagram: String = "",
    val colonia: String = "",
    val ciudad: String? = null,
    // Territorio al que pertenece el punto.
    val territorioId: String? = null,
    // Horarios publicados por el negocio.
    val horarios: String = "",
)
