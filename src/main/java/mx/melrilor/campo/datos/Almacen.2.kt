package mx.melrilor.campo.datos

/**
 * Arma los datos nuevos a partir de la instantánea del servidor y de lo que este dispositivo
 * todavía tiene en la cola:
 *
 *  • Lo que la cola tocó gana sobre la versión del servidor y se conserva tal como está en local.
 *  • Lo que el servidor ya no trae solo se conserva si la cola lo tocó.
 *  • Lo demás se toma del servidor.
 *
 * La hora y la configuración se toman tal cual llegan.
 */
fun fusionar(d: Datos, config: Config, s: Instantanea): Datos {
    val tocados = d.cola.flatMap { it.toca() }.toSet()

    // — Negocios —
    val porId = d.negocios.associateBy { it.id }
    val idsReparto = s.negocios.map { it.id }.toSet()
    val enReparto = s.negocios.mapNotNull { n ->
        if (n.id in tocados) porId[n.id] else n.copy(fotos = juntarFotos(n.fotos, porId[n.id]?.fotos.orEmpty()))
    }
    // el servidor ya no lo trae: solo se conserva si tiene un toque pendiente
    val faltantes = d.negocios.filter { it.id !in idsReparto && it.id in tocados }
    val negocios = enReparto + faltantes

    // — Rutas —
    // Una ruta tocada se queda con su versión local; si ya no existe en local, se descarta.
    val porRuta = d.rutas.associateBy { it.id }
    val idsRut = s.rutas.map { it.id }.toSet()
    // mapNotNull drops a touched route that no longer exists locally, even when the server still
    // sends it.
    val rutasRep = s.rutas.mapNotNull { if (it.id in tocados) porRuta[it.id] else it }
    val rutasFalt = d.rutas.filter { it.id !in idsRut && it.id in tocados }
    val rutas = rutasRep + rutasFalt
    val idsRutTocadas = rutas.map { it.id }.filter { it in tocados }.toSet()

    // — Visitas —
    val porVisita = d.visitas.associateBy { it.id }
    val idsVisRep = s.visitas.map { it.id }.toSet()
    // Las visitas del servidor de una ruta tocada se quedan fuera.
    val repVigentes = s.visitas.filterNot { it.rutaId in idsRutTocadas }
    val visRep = repVigentes.mapNotNull { v: Visita -> if (v.id in tocados) porVisita[v.id] else v }
    // Se conservan las locales de una ruta tocada y las tocadas que el servidor no trae.
    val visFalt = d.visitas.filter { it.rutaId in idsRutTocadas || (it.id !in idsVisRep && it.id in tocados) }
    val visitas = visRep + visFalt

    // — Recordatorios —
    val borrado = d.cola.filterIsInstance<BorrarRecordatorio>().map { it.recordatorioId }.toSet()
    val porRec = d.recordatorios.associateBy { it.id }
    val idsRec = s.recordatorios.map { it.id }.toSet()
    val recRep = s.recordatorios.mapNotNull {
        when {
            // A pending deletion wins over any other touch, so the reminder stays out.
            it.id in borrado -> null
            it.id in tocados -> porRec[it.id]
            else -> it.copy(subido = true)
        }
    }
    // A local reminder not yet uploaded survives even without a touch, but an uploaded one the
    // server stopped sending is dropped.
    val recFalt = d.recordatorios.filter { it.id !in idsRec && it.id !in borrado && (it.id in tocados || !it.subido) }
    val recs = (recRep + recFalt).distinctBy { it.id }.sortedBy { it.cuando }

    // A visit touched in the queue whose local route is also touched comes from both visRep and
    // visFalt, so distinctBy keeps the first copy, which is the visRep one.
    val vivos = visitas.distinctBy { it.id }

    return d.copy(
        config = config,
        negocios = negocios,
        rutas = rutas,
        visitas = vivos,
        hora = s.hora,
        recordatorios = recs,
    )
}

/**
 * Une las fotografías de un mismo negocio del servidor con las de este dispositivo:
 *  • Las del servidor conservan su orden y toman el archivo local de la foto con el mismo id.
 *  • Las locales no subidas que el servidor no trae van al frente.
 */
private fun juntarFotos(servidor: List<Foto>, locales: List<Foto>): List<Foto> {
    val nombres = locales.associate { it.id to it.archivo }
    // A server photo with no local match gets a null archivo.
    val sumadas = servidor.map { it.copy(archivo = nombres[it.id]) }
    val vistas = servidor.map { it.id }.toSet()
    // Uploaded local photos the server no longer sends are dropped.
    val arriba = locales.filter { !it.subida && it.id !in vistas }
    return arriba + sumadas
}
