package mx.melrilor.campo.ui

import mx.melrilor.campo.datos.Centro
import mx.melrilor.campo.datos.Config
import mx.melrilor.campo.datos.Producto
import mx.melrilor.campo.datos.TERRITORIOS_BASE
import mx.melrilor.campo.datos.Usuario
import mx.melrilor.campo.ui.tema.Nx

/**
 * La configuración con la que se abre la app aunque nadie haya iniciado
 * sesión: el catálogo de productos ordenado por nombre, el centro del mapa,
 * la ciudad, la lada y los territorios de fábrica.
 */
internal val CONFIG_DE_FABRICA = Config(
    usuario = Usuario(
        id = "", nombre = "Sin cuenta", correo = "", rol = "agente",
    ),
    centro = Centro(lat = 19.7026, lng = -101.192, zoom = 13f),
    productos = Nx.nombres.map { (id, nombre) -> Producto(id = id, nombre = nombre) }
        .sortedBy { it.nombre.lowercase() },
    territorioActual = "morelia",
    lada = "443",
    territorios = TERRITORIOS_BASE,
)
