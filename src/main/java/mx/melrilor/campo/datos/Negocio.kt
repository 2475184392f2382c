package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

// ── Negocio ────────────────────────────────────────────────────────────────

/**
 * Negocio en el catálogo de prospectos, con sus listas anidadas (fotos / apuntes).
 */
@Serializable
data class Negocio(
    val id: String,
    // ── Origen ──
    val origen: String = "campo",
    val origenId: String? = null,
    // ── Datos del negocio ──
    val nombre: String,
    val giro: String? = null,
    val encargado: String? = null,
    val telefono: String? = null,
    val direccion: String? = null,
    val lat: Double,
    val lng: Double,
    val precision: Double? = null,
    // ── Pipeline ──
    val estado: String = "por_visitar",
    val productos: List<String> = emptyList(),
    val notas: String? = null,
    // ── Enriquecimiento del catálogo masivo ──
    val actividad: String? = null,
    val personal: String? = null,
    val correo: String? = null,
    val web: String? = null,
    val enHub: Boolean = false,
    val enlaceHub: String? = null,
    // ── Medios y bitácora (1:N) ──
    val fotos: List<Foto> = emptyList(),
    val apuntes: List<Apunte> = emptyList(),
    // ── Datos completos de la ficha ──
    val actualizado: String? = null,
    val razonSocial: String? = null,
    val whatsapp: String? = null,
    val facebook: String? = null,
    val instagram: String? = null,
    // ── Ubicación en estructura ──
    val colonia: String? = null,
    val codigoPostal: String? = null,
    val ciudad: String? = null,
    val estadoMx: String? = null,
    // ── Territorio ──
    val territorioId: String? = null,
    // ── Horarios de atención ──
    val horarios: String? = null,
    // ── Confianza analítica ──
    val scoreTotal: Int = 0,
    val scoreNivel: String = "C",
    val nivelVerificacion: String = "pendiente_verificar",
) {
    /** La foto de portada (la de fachada; si no hay, la primera imagen disponible). */
    val portada: Foto?
        get() = fotos.firstOrNull { it.tipo == "fachada" } ?: fotos.firstOrNull { it.esImagen }

    /** Proyección a [NegocioEntrada]; origen y origenId solo se conservan para negocios "osm". */
    fun aEntrada(): NegocioEntrada =
        NegocioEntrada(
            id = id, origen = if (origen == "osm") origen else null, origenId = origenId.takeIf { origen == "osm" },
            nombre = nombre, giro = giro.orEmpty(), encargado = encargado.orEmpty(), telefono = telefono.orEmpty(),
            direccion = direccion.orEmpty(), lat = lat, lng = lng, precision = precision,
            estado = estado, productos = productos, notas = notas.orEmpty(),
            whatsapp = whatsapp.orEmpty(), correo = correo.orEmpty(), web = web.orEmpty(),
            facebook = facebook.orEmpty(), instagram = instagram.orEmpty(),
            colonia = colonia.orEmpty(), ciudad = ciudad, territorioId = territorioId,
            horarios = horarios.orEmpty(),
        )
}
