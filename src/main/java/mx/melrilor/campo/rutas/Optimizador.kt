package mx.melrilor.campo.rutas

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Distancia ESFÉRICA en metros (fórmula del haversino, radio medio de la Tierra). */
fun distancia(a: Punto, b: Punto): Double {
    // Mean Earth radius; one degree of latitude comes out near 111,195 m.
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) *
        sin(dLng / 2).pow(2)
    return 2 * r * asin(sqrt(h))
}

/** Largo total del recorrido (origen → paradas → fin), en metros. */
fun <T> recorrido(paradas: List<T>, inicio: Punto?, punto: (T) -> Punto): Double {
    val camino = listOfNotNull(inicio) + paradas.map(punto)
    // Open path with no return leg; fewer than two points sum to 0.0.
    return camino.zipWithNext { a, b -> distancia(a, b) }.sum()
}

/**
 * Heurística del vecino más cercano en línea recta: desde el origen (si lo hay) o la primera
 * parada, avanza siempre a la parada más cercana todavía sin visitar. No es el recorrido
 * óptimo (eso ya es TSP); el resultado se pule después con [sinCruces].
 */
fun <T> ordenarPorCercania(paradas: List<T>, inicio: Punto?, punto: (T) -> Punto): List<T> {
    // Zero or one stop returns the same list untouched.
    if (paradas.size < 2) return paradas
    val pendientes = paradas.toMutableList()
    val orden = mutableListOf<T>()
    // Without an origin, the first stop in input order becomes the fixed start.
    var actual = inicio ?: pendientes.removeAt(0).let { orden.add(it); punto(it) }
    while (pendientes.isNotEmpty()) {
        val idx = pendientes.indices.minBy { distancia(actual, punto(pendientes[it])) }
        val siguiente = pendientes.removeAt(idx)
        orden.add(siguiente)
        actual = punto(siguiente)
    }
    return sinCruces(orden, inicio, punto)
}

/**
 * 2-opt: mientras exista un par de tramos que al intercambiarse (invirtiendo la franja intermedia)
 * acorte el recorrido, lo aplica. Se detiene como máximo tras 100 pasadas.
 */
private fun <T> sinCruces(
    orden: MutableList<T>,
    inicio: Punto?,
    punto: (T) -> Punto,
): List<T> {
    // Starting at 1 keeps that fixed first stop from being moved.
    val inicioIncluido = if (inicio == null) 1 else 0          // sin origen fijo, la primera parada queda como inicio
    var mejoro = true
    var pasadas = 0
    while (mejoro && pasadas++ < 100) {
        mejoro = false
        for (i in inicioIncluido until orden.lastIndex)
            for (j in (i + 1)..orden.lastIndex) {
                val ini = antesDe(punto, orden, inicio, i)     // qué hay ANTES del tramo
                val fin = despuesDe(orden, punto, j)           // qué hay DESPUÉS (null = la ruta termina acá)
                // Only the two boundary legs change; distance is symmetric, so the reversed inner
                // legs keep their length.
                val sin = tramo(ini, punto(orden[i])) + tramo(punto(orden[j]), fin)
                val con = tramo(ini, punto(orden[j])) + tramo(punto(orden[i]), fin)
                // Reverses in place, and the 0.5 m margin stops endless flips on rounding noise.
                if (con < sin - 0.5) { orden.subList(i, j + 1).reverse(); mejoro = true }  // exige una ganancia de más de 0.5 m
            }
    }
    return orden
}
private fun <T> antesDe(punto: (T) -> Punto, orden: List<T>, inicio: Punto?, i: Int) =
    if (i > 0) punto(orden[i - 1]) else inicio                  // en i=0 el previo es el origen (si lo hay)
private fun <T> despuesDe(orden: List<T>, punto: (T) -> Punto, j: Int) =
    if (j < orden.lastIndex) punto(orden[j + 1]) else null      // null = la ruta termina acá (no vuelve al inicio)
/**
 * A missing end adds 0.0, so the open tail costs nothing.
 */
private fun tramo(a: Punto?, b: Punto?) = if (a != null && b != null) distancia(a, b) else 0.0
